/*
 * Wraps a request so that its body is read from a given stream instead of the container's. The
 * two-argument constructor adapts that stream, byte by byte, into a ServletInputStream. With a
 * null stream, or with the one-argument constructor, getInputStream falls back to the original
 * request body.
 */
package com.ellerel.lingxe.request;

import com.ellerel.lingxe.log.IsWafLogger;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class FileUploadRequest extends HttpServletRequestWrapper {

	private ServletInputStream servletInputStream;

	public FileUploadRequest(HttpServletRequest request) {
		super(request);
	}

	public FileUploadRequest(HttpServletRequest request, InputStream inputStream) {
		super(request);
		try {
			final InputStream ins = inputStream;
			if (ins == null) {
				return;
			}
			servletInputStream = new ServletInputStream() {
				@Override
				public int read() throws IOException {
					return ins.read();
				}

				@Override
				public void close() throws IOException {
					ins.close();
				}
			};
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (this.servletInputStream != null) {
			return this.servletInputStream;
		}
		return super.getInputStream();
	}

}
