/*
 * Checks a request against one configured regular expression, function.struts.poc, to detect
 * Struts2 exploit payloads. verify joins every parameter, the servlet path and the query string
 * into one text, records the first match as a "struts" attack and stops the chain under the deny
 * action. The deprecated pocCheck matches each part separately and only blocks, recording nothing.
 * Exceptions are logged and the request proceeds.
 */
package com.ellerel.lingxe.function;

import com.ellerel.lingxe.IsWaf;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对struts2框架漏洞进行检测
 * 
 */
public class Struts extends IsWaf {

	@Override
	public void verify(IsWafFunction func) {
		try {
			Map<String, String[]> attackParameters = new ConcurrentHashMap<String, String[]>();
			String servletPath = StringUtil.ascii2native(func.getRequest().getServletPath());
			String queryString = StringUtil.ascii2native(func.getRequest().getQueryString());
			Map<String, Object> requestMap = SysConfig.getRequestParameter(func.getRequest());
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (String key : requestMap.keySet()) {
				// Joins parameters as key=value pairs with '&' only between pairs; each value is
				// appended through its string form.
				sb.append(i > 0 ? "&" : "").append(key).append("=").append(requestMap.get(key));
				i++;
			}
			// Example: parameter a=1, servlet path /x.action and query a=1 give
			// a=1&getServletPath=/x.action&getQueryString=a=1, and a request with no parameters
			// gets no leading '&'.
			sb.append(sb.length() > 0 ? "&" : "").append("getServletPath=").append(servletPath)
					.append("&getQueryString=").append(queryString);
			String content = StringUtil.ascii2native(sb.toString());
			String regex = func.getProperties().getProperty("function.struts.poc").trim();
			// DOTALL lets '.' cross line breaks inside values, and find() accepts a match anywhere
			// in the text.
			Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(content);
			if (m.find()) {
				// The matched fragment becomes the key and the whole combined text the evidence.
				attackParameters.put(m.group(), new String[] { content });
				func.addAttack("struts", attackParameters);
				if (Constants.SYS_CONFIG_REQUEST_DENY.equals(func.getAction())) {
					func.setDoChain(false);
				}
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}

	/**
	 * struts2功能的漏洞检测，通过poc进行验证检测
	 * 
	 * @param func
	 * 
	 */
	@Deprecated
	public static void pocCheck(IsWafFunction func) {
		try {
			if (!SysConfig.isWhiteList(func.getRequest(), "struts")) {
				String requestURI = StringUtil.ascii2native(func.getRequest().getRequestURI());
				String queryString = StringUtil.ascii2native(func.getRequest().getQueryString());
				Map<String, Object> requestMap = SysConfig.getRequestParameter(func.getRequest());
				String regex = func.getProperties().getProperty("function.struts.poc").trim();
				// The URI and query results are computed here but acted on only after every
				// parameter has been checked.
				boolean query = StringUtil.isNotEmpty(queryString) ? Pattern.compile(regex,
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(queryString).find() : false;
				boolean uri = StringUtil.isNotEmpty(requestURI) ? Pattern.compile(regex,
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(requestURI).find() : false;
				if (StringUtil.isNotEmpty(regex)) {
					for (String paramName : requestMap.keySet()) {
						paramName = StringUtil.ascii2native(paramName);
						String paramValue = StringUtil.ascii2native((String) requestMap.get(paramName));
						boolean key = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
								.matcher(paramName).find();
						boolean value = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
								.matcher(paramValue).find();
						// A hit on any parameter name or value ends the method at once under the
						// deny action; under other actions the loop goes on and nothing is
						// recorded.
						if (key || value) {
							if (Constants.SYS_CONFIG_REQUEST_DENY.equals(func.getAction())) {
								func.setDoChain(false);
								return;
							}
						}
					}
					if (query || uri) {
						if (Constants.SYS_CONFIG_REQUEST_DENY.equals(func.getAction())) {
							func.setDoChain(false);
						}
					}
				} else {
					IsWafLogger.clog("Struts2模块未加载...");
				}
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}

}
