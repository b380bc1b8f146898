/*
 * Small URLConnection helpers. They encode a map as form parameters, append those parameters to a
 * URL's query for a GET, or send them as a POST body, and they return the response body as a
 * string.
 */
package com.ellerel.lingxe.request;

import com.ellerel.lingxe.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpRequestUtil {

	/**
	 * Keys are written as given and values are URL-encoded in UTF-8; a null value gives key=. For
	 * example, {a: x y, b: null} becomes a=x+y&b=. Order follows the map's iteration, and a null
	 * map gives an empty string.
	 */
	public static String getParameter(Map<String, String> args) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (args != null) {
			int i = 0;
			for (String key : args.keySet()) {
				if (i > 0) {
					sb.append("&");
				}
				sb.append(key).append("=").append(args.get(key) != null ? URLEncoder.encode(args.get(key), "UTF-8") : "");
				i++;
			}
		}
		return sb.toString();
	}

	public static String getRequestURL(String url, Map<String, String> args) throws MalformedURLException, UnsupportedEncodingException {
		URL parsedUrl = new URL(url);
		StringBuilder sb = new StringBuilder();
		sb.append(parsedUrl.getQuery() != null ? parsedUrl.getQuery() : "");
		if (args != null) {
			int i = 0;
			for (String key : args.keySet()) {
				if (sb.length() > 0 || i > 0) {
					sb.append("&");
				}
				sb.append(key).append("=").append(URLEncoder.encode(args.get(key), "UTF-8"));
				i++;
			}
			url = url.substring(0, StringUtil.isNotEmpty(parsedUrl.getQuery()) ? url.indexOf(parsedUrl.getQuery()) : url.length());
			url += (url.endsWith("?") ? "" : "?") + sb.toString();
			return url;
		}
		return url;
	}

	public static String getRequest(String url, Map<String, String> args, int timeOut) throws Exception {
		url = getRequestURL(url, args);
		URL parsedUrl = new URL(url);
		URLConnection conn = parsedUrl.openConnection();
		conn.setConnectTimeout(timeOut);
		conn.setReadTimeout(timeOut);
		InputStream in = conn.getInputStream();
		// This IOUtils overload decodes the body with the platform default charset.
		String str = IOUtils.toString(in);
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
		return str;
	}

	/**
	 * Timeouts are in milliseconds; TransferClientLog passes 30000. Because output is enabled, an
	 * HTTP connection sends a POST once its output stream is opened.
	 */
	public static String postRequest(String urlAddress, Map<String, String> args, int timeOut) throws IOException {
		URL url = new URL(urlAddress);
		URLConnection connection = url.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setConnectTimeout(timeOut);
		connection.setReadTimeout(timeOut);
		OutputStream out = connection.getOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		writer.write(getParameter(args));
		writer.flush();
		writer.close();
		InputStream in = connection.getInputStream();
		String str = IOUtils.toString(in);
		try {
			if (out != null)
				out.close();
			if (writer != null)
				writer.close();
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
		return str;
	}

}
