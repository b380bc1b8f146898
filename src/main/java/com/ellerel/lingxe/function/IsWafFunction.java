/*
 * Holds the state of one inspected request that the detection modules share: the request, the
 * system properties read at construction, the chosen action, whether the chain continues, and maps
 * of replaced parameters, replaced headers and recorded attacks. Modules read the original request
 * and write their replacements into these maps, so a later module can build on an earlier one's
 * output. Because the maps are ConcurrentHashMaps, a null key or value put into any of them throws
 * NullPointerException.
 */
package com.ellerel.lingxe.function;

import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.request.FileUploadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 一次请求的检测状态，各检测模块读取和修改
 */
public class IsWafFunction {

	private HttpServletRequest request;

	private Properties properties;

	private String action;

	/**
	 * Defaults to true, so the request passes on unless some step calls setDoChain(false).
	 */
	private boolean doChain = true;

	/**
	 * Keyed by parameter name. Xss reads an entry here before the original values, so replacements
	 * made by one module are what the next one checks.
	 */
	private Map<String, String[]> wrapper = new ConcurrentHashMap<String, String[]>(); // 替换后的请求参数

	private Cookie[] cookie;

	private Map<String, String> headers = new ConcurrentHashMap<String, String>(); // 替换后的请求标头

	private Map<String, Object> attackMap = new ConcurrentHashMap<String, Object>(); // 攻击类型和攻击参数

	private Map<String, Object> files;

	private ServletInputStream inputStream;

	/**
	 * Leaves request, properties and cookies null; only the maps are ready.
	 */
	public IsWafFunction() {
	}

	public IsWafFunction(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.properties = SysConfig.getSysConfigProperties();
		// Cookies are taken from the request once so modules can swap them through setCookie.
		// getCookies returns null when the request carries none.
		this.cookie = request.getCookies();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isDoChain() {
		return doChain;
	}

	public void setDoChain(boolean doChain) {
		this.doChain = doChain;
	}

	public Map<String, String[]> getWrapper() {
		return wrapper;
	}

	public Cookie[] getCookie() {
		return cookie;
	}

	public void setCookie(Cookie[] cookie) {
		this.cookie = cookie;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * 各模块分别设置替换后的标头，保留之前模块的替换
	 */
	public void setHeaders(Map<String, String> headers) {
		// Merges rather than replaces: a key present in both maps keeps the newer value. A null
		// key or value in the argument throws, since the target is a ConcurrentHashMap.
		this.headers.putAll(headers);
	}

	/**
	 * 记录检测到的攻击
	 * @param type 攻击类型
	 * @param parameters 攻击参数名称和参数值
	 */
	public void addAttack(String type, Map<String, String[]> parameters) {
		// A second call with the same type overwrites the earlier entry instead of merging the
		// parameter lists.
		attackMap.put(type, parameters);
	}

	public Map<String, Object> getAttackMap() {
		return attackMap;
	}

	public Map<String, Object> getFiles() {
		return files;
	}

	public void setFiles(Map<String, Object> files) {
		this.files = files;
	}

	/**
	 * 校验上传内容，保存校验后的输入流（校验未通过时为原请求的输入流）
	 * @param func
	 * @throws IOException
	 */
	public void setInputStream(IsWafFunction func) throws IOException {
		// The argument is only handed to the validator. The wrapped stream is built over this
		// object's own request field.
		InputStream in = new Upload().validateInputStream(func);
		this.inputStream = new FileUploadRequest(request, in).getInputStream();
	}

	public ServletInputStream getInputStream() {
		return inputStream;
	}

}
