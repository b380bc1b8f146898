/*
 * Reports the servlet container's server info, and renders it together with the Servlet API
 * version and every JVM system property as an HTML table. The TreeMap orders the rows by name, and
 * each name and value is HTML-escaped before it is appended.
 */
package com.ellerel.lingxe.request;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 容器和Java运行环境信息
 */
public class JspInfo {

	public String getServerInfo(HttpServletRequest request) {
		return request.getServletContext().getServerInfo();
	}

	public String getJspInfo(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder("<html><head><title>IsWaf JspInfo</title></head><body><table border=\"1\">");
		Map<String, Object> info = new TreeMap<String, Object>();
		info.put("Server", getServerInfo(request));
		// Joins the context's major and minor versions; for example 3 and 1 give "3.1".
		info.put("Servlet API", request.getServletContext().getMajorVersion() + "." + request.getServletContext().getMinorVersion());
		// System properties are added after the two fixed entries, so a property with the same
		// name as one of them would replace that entry.
		for (String name : System.getProperties().stringPropertyNames()) {
			info.put(name, System.getProperty(name));
		}
		for (String name : info.keySet()) {
			sb.append("<tr><td>").append(StringEscapeUtils.escapeHtml(name)).append("</td><td>")
					.append(StringEscapeUtils.escapeHtml(String.valueOf(info.get(name)))).append("</td></tr>");
		}
		return sb.append("</table></body></html>").toString();
	}

}
