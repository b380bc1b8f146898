/*
 * Presents a request whose parameters, cookies, headers and body are replaced by supplied values.
 * Each override falls back to the wrapped request when its own value is null. The IsWafFunction
 * constructor fills all four, while the three-argument constructor leaves the body and headers to
 * the original request.
 */
package com.ellerel.lingxe.request;

import com.ellerel.lingxe.function.IsWafFunction;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestWrapper extends HttpServletRequestWrapper {

	protected Map<String, String[]> map;

	private ServletInputStream servletInputStream;

	private Cookie[] cookie;

	private Map<String, String> headers;

	public RequestWrapper(HttpServletRequest request, Map<String, String[]> map, Cookie[] cookie) {
		super(request);
		this.map = map;
		this.cookie = cookie;
	}

	public RequestWrapper(IsWafFunction func) {
		super(func.getRequest());
		this.map = func.getWrapper();
		this.cookie = func.getCookie();
		this.servletInputStream = func.getInputStream();
		this.headers = func.getHeaders();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (this.servletInputStream != null) {
			return this.servletInputStream;
		}
		return super.getInputStream();
	}

	@Override
	public String getParameter(String name) {
		if (this.map != null && this.map.containsKey(name)) {
			// A key mapped to an empty array yields an empty string rather than null.
			return (map.get(name).length > 0) ? map.get(name)[0] : "";
		}
		return super.getParameter(name);
	}

	@Override
	public Cookie[] getCookies() {
		if (this.cookie != null) {
			return this.cookie;
		}
		return super.getCookies();
	}

	@Override
	public String getHeader(String name) {
		if (this.headers != null && this.headers.containsKey(name)) {
			return this.headers.get(name);
		}
		return super.getHeader(name);
	}

	@Override
	public String getQueryString() {
		return super.getQueryString();
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Returns the replacement map as a whole, so parameters absent from it are hidden here.
		// getParameter and getParameterValues still fall back to the original request for those
		// keys.
		if (this.map != null) {
			return this.map;
		}
		return super.getParameterMap();
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (this.map != null && this.map.containsKey(name)) {
			values = this.map.get(name);
		}
		return values;
	}

}
