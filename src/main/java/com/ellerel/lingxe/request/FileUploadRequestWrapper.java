/*
 * Wraps the request held by an IsWafFunction and serves the body stream that function supplies.
 * When it supplies none, the original body is used.
 */
package com.ellerel.lingxe.request;

import com.ellerel.lingxe.function.IsWafFunction;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequestWrapper;

public class FileUploadRequestWrapper extends HttpServletRequestWrapper {

	private ServletInputStream servletInputStream;

	public FileUploadRequestWrapper(IsWafFunction func) {
		super(func.getRequest());
		this.servletInputStream = func.getInputStream();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (this.servletInputStream != null) {
			return this.servletInputStream;
		}
		return super.getInputStream();
	}

}
