/*
 * Neutralises markup in one string. Angle brackets are escaped only when something tag-like
 * follows a <, and script protocols and event-handler assignments have their colon or equals sign
 * turned into a character reference.
 */
package com.ellerel.lingxe.function;

/**
 * 跨站脚本过滤：不含标签和脚本的内容原样返回，否则返回无害化后的内容
 */
public class XssFilter {

	public String filter(String value) {
		if (value == null) {
			return null;
		}
		String v = value;
		// For example "1<2" is left alone because a digit follows the <, while "<b>" becomes
		// "&lt;b&gt;". The (?s) flag lets the match span line breaks.
		if (v.matches("(?s).*<\\s*[a-zA-Z/!?].*")) { // 含有标签时转义尖括号
			v = v.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		}
		v = v.replaceAll("(?i)((java|vb)script)\\s*:", "$1&#58;"); // 脚本协议
		// Requires a quote or slash before the name, so "x\" onclick=" is caught while plain text
		// such as "online=yes" is not.
		v = v.replaceAll("(?i)([\"'/]\\s*on[a-z]+)\\s*=", "$1&#61;"); // 跳出属性值的事件处理属性
		return v;
	}

}
