/*
 * Exposes one request's inspection state as the fields of an access log record. Each getter reads
 * from the wrapped IsWafFunction or its request at the moment it is called, so the record reflects
 * whatever the detection modules have recorded by then.
 */
package com.ellerel.lingxe;

import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.function.IsWafFunction;
import com.ellerel.lingxe.request.JspInfo;
import com.ellerel.lingxe.util.IsWafUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 访问日志的一条记录，取自一次请求的检测状态
 */
public class Log {

	/**
	 * The only state. Getters go back to it on every call, so the attack map returned is the live
	 * map that modules keep adding to.
	 */
	private IsWafFunction func;

	public Log(IsWafFunction func) {
		this.func = func;
	}

	public HttpServletRequest getRequest() {
		return func.getRequest();
	}

	public String getDomain() {
		return getRequest().getServerName();
	}

	public String getContextPath() {
		return getRequest().getContextPath();
	}

	public String getRemoteIp() {
		return IsWafUtil.getRemoteIp(getRequest());
	}

	public String getDocumentRoot() {
		return SysConfig.getDocumentRoot(getRequest());
	}

	public String getScriptFileName() {
		return SysConfig.getHttpRequestFileRealPath(getRequest());
	}

	public String getRequestMethod() {
		return getRequest().getMethod();
	}

	public String getRequestUri() {
		return getRequest().getRequestURI();
	}

	public String getQueryString() {
		return getRequest().getQueryString();
	}

	public Map<String, String[]> getParam() {
		return SysConfig.getRequestParameterValues(getRequest());
	}

	public String getWebServerName() {
		// A new JspInfo is built on each call. The value comes from the servlet context's server
		// info, not from any request header.
		return new JspInfo().getServerInfo(getRequest());
	}

	public Map<String, Object> getHeader() {
		return SysConfig.getRequestHeadersToJson(getRequest());
	}

	public Map<String, Object> getFiles() {
		return func.getFiles();
	}

	public Map<String, Object> getAttackMap() {
		return func.getAttackMap();
	}

}
