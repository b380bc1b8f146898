/*
 * Detects SQL injection in request parameters, cookies and headers, using patterns built from
 * configuration. verify checks parameter names and values, then always calls checkCookie and
 * checkHeaders. All three add hits to one map, which is reported as an "inject" attack when it is
 * not empty. In replace mode flagged values are re-encoded with the "function.sql" keyword list
 * and written to the wrapper, the cookie array or a header map.
 */
package com.ellerel.lingxe.function;

import com.ellerel.lingxe.IsWaf;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.IsWafUtil;
import com.ellerel.lingxe.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;

public class SqlInject extends IsWaf {
	/**
	 * 检查请求标头是否含有被注入代码
	 * @param func
	 * @param attackParameters
	 * @throws Exception
	 */
	public void checkHeaders(IsWafFunction func,Map<String,String[]> attackParameters) throws Exception{
		Enumeration<String> e = func.getRequest().getHeaderNames();
		
		Map<String,String> headers = new ConcurrentHashMap<String, String>();
		
		while(e.hasMoreElements()){
			
			String name = e.nextElement();
					
			String value = func.getRequest().getHeader(name); // 标头的值
			
			if(isSqlInject(value, func.getProperties()) || isSqlInject(name, func.getProperties())){ // 过滤掉请求参数中的被注入代码
				attackParameters.put(name, new String[]{value});
				if(Constants.SYS_CONFIG_REQUEST_REPLACE.equals(func.getAction())){
					headers.put(name, IsWafUtil.getAsciiEncoding(value,func.getProperties().getProperty("function.sql").trim()));
				}
				
			}
		}
		// The map holds only re-encoded headers, so it is empty outside replace mode or when
		// nothing matched.
		func.setHeaders(headers);
	}
	
	/**
	 * 检查请求的 cookie 是否含有被注入代码
	 * @param func
	 * @param attackParameters
	 * @throws Exception
	 */
	public void checkCookie(IsWafFunction func,Map<String,String[]> attackParameters) throws Exception{
		try {
			Cookie[] c = func.getCookie();
			Collection<Cookie> cs = new ArrayList<Cookie>();
			if(StringUtil.isNotEmpty(c)){
				for(int i = 0 ;i < c.length ; i++ ){
					Cookie cookie = c[i];
					String value = cookie.getValue();
					// Only the cookie value is tested here, while for headers the name is tested
					// too.
					if (StringUtil.isNotEmpty(value) && isSqlInject(value,func.getProperties())) {
						attackParameters.put(cookie.getName(), new String[]{value});
						if(Constants.SYS_CONFIG_REQUEST_REPLACE.equals(func.getAction())){
							cookie.setValue(IsWafUtil.getAsciiEncoding(value,func.getProperties().getProperty("function.sql").trim()));
						}
					}
					cs.add(cookie);
				}
				// Every cookie, changed or not, is copied back, so the stored array keeps all of
				// them.
				func.setCookie(cs.toArray(new Cookie[cs.size()]));
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}
	
	/**
	 * 自动匹配规则
	 * @param content
	 * @return Boolean
	 */
	public boolean isSqlInject(String content,Properties properties)
			throws Exception {
		// 内容为空
		if (!StringUtil.isNotEmpty(content)) {
			return false;
		}
    	try {
			// With "function.sql" = "select" and "function.sql.select" = "from", the pattern is
			// "(select.+(from))". It matches "SELECT id FROM t" in any case and across line
			// breaks. Names without a sub-property are skipped, and the remaining parts are joined
			// with "|".
			String sql = properties.getProperty("function.sql");
			List<String> ls = new ArrayList<String>();
			for(String s : sql.split(",")){
				String v = properties.getProperty("function.sql."+s);
				if(v != null){
					ls.add("("+s+".+("+v+"))");
				}
			}
			Pattern p = Pattern.compile(StringUtils.join(ls, "|"),Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			return p.matcher(content).find();
		} catch (Exception e) {
			throw e;
		}
    }
	
	/**
	 * 注入规则匹配
	 * @param func
	 */
	@Override
	public void verify(IsWafFunction func){
		try {
			Map<String,String[]> attackParameters = new ConcurrentHashMap<String, String[]>(); // 攻击参数名称和参数值
			
			if(!SysConfig.isWhiteList(func.getRequest(), "inject")) {
				Enumeration<?> e = func.getRequest().getParameterNames();
				while(e.hasMoreElements()){
					List<String> ls = new ArrayList<String>();
					String key = (String) e.nextElement();
					// Values already rewritten by an earlier check take precedence over the raw
					// request values.
					String[] value = func.getWrapper().get(key) != null ? func.getWrapper().get(key) : func.getRequest().getParameterValues(key);
					
					List<String> kList = new ArrayList<String>();
					for (String s : value) {
						// A matching parameter name flags every one of its values.
						if((isSqlInject(key, func.getProperties()) || isSqlInject(s,func.getProperties()))){ // 过滤掉请求参数中的被注入代码
							kList.add(s);
							if(Constants.SYS_CONFIG_REQUEST_REPLACE.equals(func.getAction())){
								ls.add(IsWafUtil.getAsciiEncoding(s,func.getProperties().getProperty("function.sql").trim()));
							}
						}
					}
					if(kList.size()>0){
						attackParameters.put(key, kList.toArray(new String[kList.size()]));
					}
					if(ls.size()>0){
						func.getWrapper().put(key, ls.toArray(new String[ls.size()]));
					}
				}
				
			}
			
			// Cookies and headers are checked even when the request is whitelisted for inject.
			checkCookie(func, attackParameters);
			
			checkHeaders(func, attackParameters);
			
			if(!attackParameters.isEmpty()){
				func.addAttack("inject", attackParameters);
			}
			
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}
	
}
