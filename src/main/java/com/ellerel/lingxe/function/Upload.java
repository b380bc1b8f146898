/*
 * Inspects multipart uploads for file names with a blocked extension or a NUL character. validate
 * parses the body as a stream, records offending file fields as an "upload" attack and stops the
 * chain under the deny action. It also stores the file names and form values on func.
 * validateInputStream buffers the request body so validate can consume one copy while the other is
 * returned. verify passes multipart requests that are not whitelisted for "upload" to
 * func.setInputStream.
 */
package com.ellerel.lingxe.function;

import com.ellerel.lingxe.IsWaf;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.request.FileUploadRequest;
import com.ellerel.lingxe.util.IsWafUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.InvalidFileNameException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * 对上传文件进行拦截验证
 * 
 */
public class Upload extends IsWaf {

	/**
	 * 验证上传文件的格式
	 * 
	 * @param fileRequest
	 * @param func
	 * @return
	 * @throws IOException
	 */
	public boolean validate(FileUploadRequest fileRequest, IsWafFunction func) throws IOException {
		// Stays true when the request is not multipart or when parsing throws, because exceptions
		// are only logged.
		boolean validate = true;
		try {
			Map<String, String[]> attackParameters = new ConcurrentHashMap<String, String[]>();
			if (ServletFileUpload.isMultipartContent(fileRequest)) {
				ServletFileUpload upload = new ServletFileUpload();
				// File and field names are decoded with the encoding configured for the request's
				// server name.
				upload.setHeaderEncoding(SysConfig.getEncodingByDomain(fileRequest.getServerName()));
				FileItemIterator iter = upload.getItemIterator(fileRequest);
				String suffix = func.getProperties().getProperty("function.upload.not_allow_suffix");
				Map<String, String> filesMap = new ConcurrentHashMap<String, String>();
				Map<String, List<String>> fieldsMap = new ConcurrentHashMap<String, List<String>>();
				Map<String, Object> fields = new ConcurrentHashMap<String, Object>();
				while (iter.hasNext()) {
					FileItemStream item = iter.next();
					// 文件上传处理
					if (!item.isFormField()) {
						String fieldName = item.getFieldName();
						String fileName;
						try {
							fileName = item.getName();
						} catch (InvalidFileNameException e) { // 文件名含有空字符
							// The exception still carries the raw name, so the NUL check below can
							// see it.
							fileName = e.getName();
						}
						// Keyed by field name, so a later file in the same field replaces the
						// earlier name.
						filesMap.put(fieldName, fileName);
						// With suffix jsp|exe the pattern is \.(jsp|exe); matching is
						// case-insensitive and unanchored, so shell.JSP and shell.jsp.txt both
						// match.
						Matcher m = Pattern.compile("\\.(" + suffix + ")", Pattern.CASE_INSENSITIVE).matcher(fileName);
						if (fileName.indexOf((char) 0) != -1 || m.find()) {
							attackParameters.put(fieldName, new String[] { fileName });
							func.addAttack("upload", attackParameters);
							if (Constants.SYS_CONFIG_REQUEST_DENY.equals(func.getAction())) {
								func.setDoChain(false);
							}
							validate = false;
							// Iteration goes on after a hit so that every bad file is recorded and
							// all fields are still collected.
							continue;
						}
						continue;
					}
					// 参数验证处理
					String fieldName = item.getFieldName();
					String fieldValue = Streams.asString(item.openStream());
					// Array-style names merge with plain ones, so tags[] and tags collect into the
					// same list in arrival order.
					fieldName = fieldName.endsWith("[]") ? fieldName.substring(0, fieldName.length() - 2) : fieldName;
					if (fieldsMap.containsKey(fieldName)) {
						List<String> fieldNames = fieldsMap.get(fieldName);
						fieldNames.add(fieldValue);
						fieldsMap.put(fieldName, fieldNames);
						continue;
					}
					List<String> fieldNames = new ArrayList<String>();
					fieldNames.add(fieldValue);
					fieldsMap.put(fieldName, fieldNames);
				}
				fields.put("file_names", filesMap);
				fields.put("fields", fieldsMap);
				func.setFiles(fields);
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
		return validate;
	}

	/**
	 * 文件上传验证后返回校验后的输入流
	 * 
	 * @param func
	 * @return
	 * @throws IOException
	 */
	public InputStream validateInputStream(IsWafFunction func) throws IOException {
		InputStream inputStream = func.getRequest().getInputStream();
		if (inputStream == null) {
			return null;
		}
		byte[] buffer = new byte[1024];
		int n = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Two identical copies are kept because parsing inside validate consumes its stream; the
		// untouched copy is what the caller receives.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		while ((n = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, n);
			os.write(buffer, 0, n);
		}
		if (!validate(new FileUploadRequest(func.getRequest(), new ByteArrayInputStream(os.toByteArray())), func)) {
			// A rejected upload yields null instead of the body.
			return null;
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * 验证上传文件格式
	 * 
	 * @param func
	 * 
	 */
	@Override
	public void verify(IsWafFunction func) {
		try {
			if (IsWafUtil.isMultipartContent(func.getRequest())) {
				if (!SysConfig.isWhiteList(func.getRequest(), "upload")) {
					// 验证表单输入的所有参数和上传的文件
					func.setInputStream(func);
				}
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}

}
