/*
 * Stateless static helpers for keyword entity encoding, client IP lookup, editing comma-separated
 * lists, reflection maps keyed by lowercase member name, path normalisation, multipart detection
 * and copying a stream to a file.
 */
package com.ellerel.lingxe.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class IsWafUtil {

	private static final String POST_METHOD = "POST";

	/**
	 * 将每个关键字（不区分大小写）的首字符替换为HTML数字实体
	 */
	public static String getAsciiEncoding(String content,String asciiChars){
		for (String asciiChar : asciiChars.split(",")) {
			String urlId = "&#" + (int) asciiChar.charAt(0) + ";";
			// Each keyword is used as a case-insensitive regex, and every match is replaced by the
			// keyword as written with each occurrence of its first char turned into an entity, so
			// "select" turns SeLeCt into &#115;elect.
			content = content.replaceAll("(?i)("+asciiChar+")", asciiChar.replace(""+asciiChar.charAt(0),urlId));
		}
		return content;
	}

	public static String getRemoteIp(HttpServletRequest request) {
		// The x-real-ip header is used only when the peer address equals the server's local
		// address; otherwise the socket peer is returned.
		if (request.getRemoteAddr().equals(request.getLocalAddr()) && StringUtil.isNotEmpty(request.getHeader("x-real-ip"))) {
			return request.getHeader("x-real-ip");
		}
		return request.getRemoteAddr();
	}

	/**
	 * 从逗号隔开的列表中加入或删除相关内容
	 * @param list 保存某些内容的串
	 * @param str  要加入或删除的内容
	 * @param type 0删除，其他值添加
	 */
	public static String changList(String list, String str, int type) {
		if (StringUtil.isNotEmpty(list)) {
			ArrayList<String> aList = new ArrayList<String>(Arrays.asList(list.split(",")));
			// remove drops only the first equal item, and add skips duplicates, so "a,b" with "c"
			// and type 1 gives "a,b,c".
			if (type == 0) {
				aList.remove(str);
			} else if (!aList.contains(str)) {
				aList.add(str);
			}
			return StringUtils.join(aList, ",");
		}
		// An empty list returns str alone, even when type is 0.
		return str;
	}
	
	/**
	 * Applies changList's add or remove, then keeps only items also in all_list, in all_list
	 * order: list "b", all_list "a,b,c", str "a", type 1 gives "a,b".
	 */
	public static String changFunctionList(String list, String all_list, String str, int type) {
		if (StringUtil.isNotEmpty(list)) {
			ArrayList<String> aList = new ArrayList<String>(Arrays.asList(list.split(",")));
			ArrayList<String> bList = new ArrayList<String>(Arrays.asList(all_list.split(",")));
			List<String> cList = new ArrayList<String>();
			if (type == 0) {
				aList.remove(str);
			} else if (!aList.contains(str)) {
				aList.add(str);
			}
			for (String string : bList) {
				if(aList.contains(string)){
					cList.add(string);
				}
			}
	
			return StringUtils.join(cList, ",");
		}
		return str;
	}

	/**
	 * 取得实体类中所有Field
	 */
	public  static <T> Map<String, Field> getFieldsMap(Class<T> clazz) {
		Map<String, Field> map = new ConcurrentHashMap<String, Field>();
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			map.put(fields[i].getName().toLowerCase(), fields[i]);
		}
		return map;
	}

	/**
	 * 获取所有继承的的实体类元素
	 */
	public  static <T> Map<String, Field> getAllFieldsMap(Class<T> clazz) {
		Map<String, Field> map = new ConcurrentHashMap<String, Field>();
		Class<?> thisClazz = clazz;
		map.putAll(getFieldsMap(clazz));
		// Superclass fields are put later, so they overwrite subclass fields that share a
		// lowercase name.
		while (thisClazz.getSuperclass() != null) {
			thisClazz = thisClazz.getSuperclass();
			map.putAll(getFieldsMap(thisClazz));
		}
		return map;
	}

	/**
	 * 通过class字节获取所有Methods
	 * @param clazz 实体类字节码对象
	 * @param <T>   泛型对象
	 */
	public  static <T> Map<String, Method> getMethodsMap(Class<T> clazz) {
		Method[] methods = clazz.getMethods();
		Map<String, Method> map = new ConcurrentHashMap<String, Method>();
		for (int i = 0; i < methods.length; i++) {
			// getMethods includes inherited public methods, and overloads share one key, so only
			// one method per name remains.
			map.put(methods[i].getName().toLowerCase(), methods[i]);
		}
		return map;
	}

	public  static <T> Map<String, Method> getAllMethodsMap(Class<T> clazz) {
		Method[] methods = clazz.getDeclaredMethods();
		Map<String, Method> map = new HashMap<String, Method>();
		for (int i = 0; i < methods.length; i++) {
			map.put(methods[i].getName().toLowerCase(), methods[i]);
		}
		return map;
	}
	
	public static final String MULTIPART = "multipart/";
	/**
	 * 将文件路径中所有反斜杠替换为斜杠，在最后加一个斜杠，并合并连续的斜杠
	 * @param path 文件路径
	 * @return 路径路径全部按照unix的路径分隔符分隔，例如输入“E:\test/dir/adir\”，返回“E:/test/dir/adir/”
	 */
	public static String getStandardFilePath(String path) {
		if(StringUtil.isNotEmpty(path)) {
			// Runs of slashes collapse after the trailing slash is added, so input that already
			// ends in a slash still ends with one.
			return (path.trim().replaceAll("\\\\", "/")+"/").replaceAll("/+", "/");
		}else {
			return path;
		}
		
	}
	
	public static final boolean isMultipartContent(HttpServletRequest request) {
		if (!POST_METHOD.equalsIgnoreCase(request.getMethod())) { return false; }
		String contentType = request.getContentType();
		if (contentType == null) { return false; }
		return contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART);
	}
	 
	
	public static void copyInputStreamToFile(final InputStream source, final File destination) throws IOException {
		try {
			// FileUtils.openOutputStream creates missing parent directories, and the outer finally
			// closes source even when opening fails.
			final FileOutputStream output = FileUtils.openOutputStream(destination);
			try {
				IOUtils.copy(source, output);
				output.close(); 
			} finally {
				IOUtils.closeQuietly(output);
			}
		} finally {
			IOUtils.closeQuietly(source);
		}
	}
	
	
	
}
