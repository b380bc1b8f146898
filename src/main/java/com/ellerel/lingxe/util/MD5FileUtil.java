/*
 * Computes a file's MD5 digest as lowercase hexadecimal using commons-codec.
 */
package com.ellerel.lingxe.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5FileUtil {

	/**
	 * 文件的MD5（十六进制）
	 */
	public static String getFileMD5(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return DigestUtils.md5Hex(in);
		} finally {
			// The stream is closed in finally, so it is released even when hashing throws.
			in.close();
		}
	}

}
