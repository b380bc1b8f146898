/*
 * Screens cookies and headers for SQL injection and XSS and rewrites suspicious values in replace
 * mode, but unlike SqlInject it records no attack. checkCookie re-encodes flagged cookie values
 * and stores the rebuilt array back on the function. checkHeaders collects changed headers into a
 * new map and passes it to setHeaders.
 */
package com.ellerel.lingxe.function;

import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.IsWafUtil;
import com.ellerel.lingxe.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;

public class RequestHeader {
	
	/**
	 * Flags the pair if either the name or the value matches the SQL rules; any rule error is
	 * logged and treated as no match.
	 */
	protected static boolean isSqlInject(String key,String value,IsWafFunction func){
		try {
			SqlInject sqlInject = new SqlInject();
			
			if (sqlInject.isSqlInject(value, func.getProperties()) || sqlInject.isSqlInject(key, func.getProperties())) {
				return true;
			}
		} catch (Exception e) {
			IsWafLogger.clog(e.toString());
		}
		return false;
	}
	
	
	
	/**
	 * 检查cookies
	 * @param func
	 */
	public void checkCookie(IsWafFunction func){
		try {
			Cookie[] c = func.getCookie();
			Collection<Cookie> cs = new ArrayList<Cookie>();
			if(StringUtil.isNotEmpty(c)){
				for(int i = 0 ;i < c.length ; i++ ){
					Cookie cookie = c[i];
					String value = cookie.getValue();
					if (StringUtil.isNotEmpty(value) && isSqlInject(cookie.getName(), value, func) && Constants.SYS_CONFIG_REQUEST_REPLACE.equals(func.getAction())) {
						cookie.setValue(IsWafUtil.getAsciiEncoding(value,func.getProperties().getProperty("function.sql").trim()));
					}
					cs.add(cookie);
				}
				func.setCookie(cs.toArray(new Cookie[cs.size()]));
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}
	
	
	/**
	 * 检查请求标头
	 * @param func
	 * @throws Exception
	 */
	public void checkHeaders(IsWafFunction func) throws Exception{
		Enumeration<String> e = func.getRequest().getHeaderNames();
		
		Map<String,String> headers = new ConcurrentHashMap<String, String>();
		
		while(e.hasMoreElements()){
			
			String key = e.nextElement();
					
			String value = func.getRequest().getHeader(key); // 标头的值
			
			// In replace mode the SQL-encoded value becomes the input to the XSS filter below.
			if(isSqlInject(key, value, func) && Constants.SYS_CONFIG_REQUEST_REPLACE.equals(func.getAction())){
				value = IsWafUtil.getAsciiEncoding(value,func.getProperties().getProperty("function.sql").trim());
				headers.put(key, value);
			}
			String k = new XssFilter().filter(key);
			String v = new XssFilter().filter(value);
			
			// && binds before ||. A header is skipped when the XSS filter leaves both name and
			// value unchanged, or whenever the action is not replace. Otherwise the filtered value
			// overwrites any SQL-encoded entry.
			if(key.equals(k) && value.equals(v) || !Constants.SYS_CONFIG_REQUEST_REPLACE.equals(func.getAction())){
				continue;
			}
			headers.put(key, v);
		}
		
		func.setHeaders(headers);
		
	}

}
