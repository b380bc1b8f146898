/*
 * Static string helpers with no shared state; each method works only on its argument.
 */
package com.ellerel.lingxe.util;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * null、空白字符串和空数组为空
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		// Only object arrays are measured by length. An int[] falls through to toString and is
		// never empty, and an array holding blank strings is not empty either.
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length == 0;
		}
		return obj.toString().trim().length() == 0;
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	public static boolean isNum(String str) {
		// Accepts an optional minus sign followed by digits, with no range limit, so a value too
		// large for int still passes.
		return str != null && str.matches("-?\\d+");
	}

	/**
	 * 将\\uXXXX转义还原为字符
	 */
	public static String ascii2native(String str) {
		if (str == null) {
			return null;
		}
		Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 访问日志的行分隔符
	 */
	public static String getSeparator() {
		return System.getProperty("line.separator");
	}

	public static String getUUID() {
		// With the dashes removed, 32 hexadecimal characters remain.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

}
