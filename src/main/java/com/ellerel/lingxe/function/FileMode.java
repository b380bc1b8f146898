/*
 * Detects path traversal in request parameters and headers. test normalises slashes and counts
 * "../" and "WEB-INF" markers. verify runs it on each parameter value, preferring values already
 * rewritten in the wrapper by earlier checks, and testHeaders runs it on each header. Hits are
 * collected per name and reported as a "filemode" attack. In replace mode the flagged values are
 * re-encoded into the wrapper or the header map.
 */
package com.ellerel.lingxe.function;

import com.ellerel.lingxe.IsWaf;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.IsWafUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileMode extends IsWaf {
	/**
	 * 检查请求标头中的文件路径穿越
	 * @param func
	 * @param attackParameters
	 */
	public void testHeaders(IsWafFunction func,Map<String,String[]> attackParameters){
		try {
			Enumeration<String> e = func.getRequest().getHeaderNames();
			
			Map<String,String> headers = new ConcurrentHashMap<String, String>();
			
			while(e.hasMoreElements()){
				
				String name = e.nextElement();
						
				String value = func.getRequest().getHeader(name); // 标头的值
				
				if(test(value,"\\.("+func.getProperties().getProperty("function.filemode.suffix").trim()+")")){
					attackParameters.put(name, new String[]{value});
					if(Constants.SYS_CONFIG_REQUEST_REPLACE.equals(func.getAction())){
						headers.put(name, IsWafUtil.getAsciiEncoding(value,"/"));
					}
				}
			}
			// The header map holds only rewritten headers, so it is empty outside replace mode.
			func.setHeaders(headers);
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}
	
	
	
	
	/**
	 * Returns true when the normalised content has two or more traversal markers, or one marker
	 * plus a match of regexString. For example, "..\..\x" becomes "../../x" with two markers.
	 * "../a.jsp" has one marker and passes only if the suffix pattern matches "jsp".
	 */
	public boolean test(String content,String regexString) {
		
		int c = 0;
		
		content = content.replaceAll("\\\\", "/").replaceAll("/+", "/"); // 将反斜杠转成正斜杠
		
		Matcher m = Pattern.compile("\\.\\./|WEB-INF",Pattern.DOTALL).matcher(content);

		while(m.find()) {
			c++;
		}
		
		Matcher ms = Pattern.compile(regexString,Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(content); // 匹配时对于普通字符除去不区分大小写外增加一个单行匹配的模式（DOTALL）
		
		if(c>1 || (c>0 && ms.find())){
			return true;
		}
		return false;
	}
	
	@Override
	public void verify(IsWafFunction func) {
		try{
			Map<String,String[]> attackParameters = new ConcurrentHashMap<String, String[]>(); // 攻击参数名称和参数值
			
			if(!SysConfig.isWhiteList(func.getRequest(), "filemode")) { // 不在白名单中的进行检查
				
				Map<String,String[]> map = SysConfig.getRequestParameterValues(func.getRequest()); // 请求参数
				for(String s : map.keySet()){
					
					List<String> ls = new ArrayList<String>();
					String[] values = func.getWrapper().get(s) != null ? func.getWrapper().get(s) : map.get(s);
					
					List<String> kList = new ArrayList<String>();
					for (String b : values) {
						if(test(b,"\\.("+func.getProperties().getProperty("function.filemode.suffix").trim()+")")){ // 检测参数中的文件路径穿越
							kList.add(b);
							// Values whose extension is in "function.filemode.whitelist" are still
							// reported but not rewritten.
							if(Constants.SYS_CONFIG_REQUEST_REPLACE.equals(func.getAction()) && !Pattern.compile("\\.(\\b"+func.getProperties().getProperty("function.filemode.whitelist").trim()+"\\b)").matcher(b).find()){
								ls.add(IsWafUtil.getAsciiEncoding(b,"/"));
							}
						}
					}
					if(kList.size()>0){
						attackParameters.put(s, kList.toArray(new String[kList.size()]));
					}
					if(ls.size()>0){
						func.getWrapper().put(s, ls.toArray(new String[ls.size()]));
					}
				}
				
			}
			
			// Headers are checked even when the request is whitelisted.
			testHeaders(func, attackParameters);
			
			if(!attackParameters.isEmpty()){
				func.addAttack("filemode", attackParameters);
			}
			
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}

}
