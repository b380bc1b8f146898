/*
 * Finds the install directory and its iswaf/conf and database folders, loads and saves the
 * properties files kept there, and offers helpers that read servlet request data, match requests
 * against a JSON whitelist, wrap JSON in RC4 plus Base64, and find the host address. Each
 * file-based call goes through getInstallPath, then getIsWafDirectory, then getIsWafConfDirectory,
 * and each step creates a missing folder, so directories appear on demand. The install path is
 * worked out again on every call from the classpath copy of SysConfig.properties. The only shared
 * mutable state is installURL, written by setInstallURL. The first time SysConfig.properties or
 * whitelist.txt is missing from conf, the bundled default is copied there.
 */
package com.ellerel.lingxe.common;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.IsWafUtil;
import com.ellerel.lingxe.util.RC4;
import com.ellerel.lingxe.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings({
		"super",
		"cast",
		"unchecked"
})
public final class SysConfig {

	// Holds no state; in this class it is used only to reach the class loader and classpath
	// resources.
	public static final SysConfig CONFIG = new SysConfig();

	// Base URL built by setInstallURL; volatile so a value written on one request thread is seen
	// by other threads.
	public static volatile String installURL;

	/**
	 * 获取系统配置
	 */
	public static  Properties getSysConfigProperties() {
		Properties p = new Properties();
		InputStream in = null;
		FileInputStream fis = null;
		try {
			// The copy in conf wins over the bundled default once it exists, so edits saved by
			// setSysConfigProperties persist. Any exception is logged and an empty or partly
			// loaded Properties is returned, so a missing key reads as null rather than as an
			// error.
			File f = new File(getIsWafConfDirectory(), "SysConfig.properties");
			in = CONFIG.getClass().getResourceAsStream("/SysConfig.properties");
			if (!f.exists()) {
				IsWafUtil.copyInputStreamToFile(in, f);
			}
			fis = new FileInputStream(f);
			p.load(fis);
		} catch (Exception e) {
			IsWafLogger.clog(e);
		} finally {
			// The classpath stream is opened even when the conf file already exists, so it must be
			// closed on every path.
			try {
				if (in != null) {
					in.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				IsWafLogger.clog(e);
			}
		}
		return p;
	}

	/**
	 * 软件是否已安装
	 */
	public static boolean isInstalled() {
		Properties p = SysConfig.getSysConfigProperties();
		// Re-reads the file on each call; only the exact text 1 counts, and a missing key means
		// not installed.
		return "1".equals(p.get("installed"));
	}

	// ------------ Silent Mode --------------
	public static boolean isSilent(HttpServletRequest request) throws IOException {
		// The key is the host and port joined by a hyphen, e.g. host h on port 8080 looks up
		// h-8080. Only the value on, with surrounding spaces ignored, turns silent mode on, and a
		// missing key gives false.
		String mode = getSilentProperties().getProperty(new StringBuilder(request.getServerName()).append("-").append(request.getServerPort()).toString());
		return "on".equals(mode != null ? mode.trim() : mode);
	}

	/**
	 * 获取静默模式配置
	 */
	public static Properties getSilentProperties() throws IOException {
		File s = new File(getIsWafConfDirectory(), "silent.properties");
		// On the first call the file does not exist, so getProperties creates it empty and the
		// result has no keys.
		return getProperties(s);
	}

	/**
	 * 获取配置
	 * 
	 * @param f
	 */
	public static Properties getProperties(File f) {
		Properties p = new Properties();
		FileInputStream fis = null;
		try {
			// A missing file is created empty instead of being reported, so the result is then
			// empty. Errors while loading or creating are logged, and whatever was loaded up to
			// that point is returned.
			if (f.exists()) {
				fis = new FileInputStream(f);
				p.load(fis);
				fis.close();
			} else {
				f.createNewFile();
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				IsWafLogger.clog(e);
			}
		}
		return p;
	}

	public static Properties getProperties(InputStream in) {
		Properties p = new Properties();
		try {
			// Unlike the File overload this returns null for a null stream. In getInstallPath a
			// missing resource therefore ends in its catch block and the user.dir fallback.
			if (in == null) {
				return null;
			}
			p.load(in);
		} catch (IOException e) {
			IsWafLogger.clog(e);
		}
		return p;
	}

	/**
	 * 更新配置文件
	 * 
	 * @param p
	 * @param path
	 * @throws IOException
	 */
	public static void setProperties(Properties p, File path) throws IOException {
		FileOutputStream fos = null;
		try {
			// Replaces the whole file with the given properties. A failure is logged and then
			// rethrown, so the caller still sees it.
			fos = new FileOutputStream(path);
			p.store(fos, null);
		} catch (IOException e) {
			IsWafLogger.clog(e);
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	public static void setSysConfigProperties(Properties p) throws IOException {
		FileOutputStream fos = null;
		try {
			// Writes to the same conf file that getSysConfigProperties reads back.
			fos = new FileOutputStream(new File(getIsWafConfDirectory(), "SysConfig.properties"));
			p.store(fos, null);
		} catch (IOException e) {
			IsWafLogger.clog(e);
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * 获取系统版本
	 */
	public static String getSystemVersion() {
		Properties p = getSysConfigProperties();
		return p.getProperty("version");
	}

	public static String getAcceptCharset() {
		// Reads the JVM's platform encoding system property, which can be null;
		// getEncodingByDomain handles that case.
		return System.getProperty("sun.jnu.encoding");
	}

	public static String getEncodingByDomain(String domain) throws IOException {
		File f = new File(getIsWafConfDirectory(), "web-character-encoding.properties");
		// Lookup order is the per-domain entry in web-character-encoding.properties, then the JVM
		// encoding, then UTF-8. A file that was just created is empty, so its lookup is skipped.
		if (!f.exists()) {
			f.createNewFile();
		} else {
			Properties p = getProperties(f);
			if (p != null && p.getProperty(domain) != null) {
				return p.getProperty(domain);
			}
		}
		String encoding = SysConfig.getAcceptCharset();
		if (encoding != null) {
			return encoding;
		}
		return "UTF-8";
	}

	// ------------ Install/Bin/Ext/Database/Whitelist file directory ---------------

	/**
	 * 获取安装目录
	 */
	public static File getInstallPath() {
		InputStream in = null;
		try {
			in = CONFIG.getClass().getResourceAsStream("/SysConfig.properties");
			Properties p = getProperties(in);
			String installPath = p.getProperty("system.install_path");
			// Three forms are accepted. ${home} takes the first listed server-home property that
			// names an existing path, else the parent of a working directory named bin. ${WEB-INF}
			// is derived from the class loader root. Any other value is used if it is an existing
			// directory. Every other case, including exceptions, falls through to user.dir.
			if (StringUtil.isNotEmpty(installPath)) {
				File installDir = new File(installPath);
				if ("${home}".equals(installPath)) {
					for (String propName : new String[] { "catalina.home", "resin.home", "jetty.home", "jboss.home", "BEA_HOME" }) {
						if (StringUtil.isNotEmpty(System.getProperty(propName)) && new File(System.getProperty(propName)).exists()) {
							return new File(System.getProperty(propName));
						}
					}
					File dir = new File(System.getProperty("user.dir"));
					if ("bin".equalsIgnoreCase(dir.getName())) {
						return dir.getParentFile();
					}
				} else if ("${WEB-INF}".equalsIgnoreCase(installPath)) {
					// Some class loaders return null for the root path, so the empty name is tried
					// next.
					URL url = CONFIG.getClass().getClassLoader().getResource("/");
					if (url == null) {
						url = CONFIG.getClass().getClassLoader().getResource("");
					}
					String classPath = url.getPath();
					// Cuts the path after WEB-INF, e.g. /srv/app/WEB-INF/classes/ gives
					// /srv/app/WEB-INF. Without WEB-INF the whole path is kept.
					String webRoot = classPath.substring(0, classPath.contains("WEB-INF") ? classPath.indexOf("WEB-INF") + "WEB-INF".length() : classPath.length());
					return new File(webRoot);
				} else if (installDir.exists() && installDir.isDirectory()) {
					return new File(installPath);
				}
			}
		} catch (Exception e) {
			// fall back to the working directory
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					IsWafLogger.clog(e1);
				}
			}
		}
		return new File(System.getProperty("user.dir"));
	}

	/**
	 * 获取IsWAF目录
	 */
	public static File getIsWafDirectory() {
		// mkdir is not recursive, so this relies on the parent returned by getInstallPath already
		// existing; its result is not checked.
		File f = new File(getInstallPath(), "iswaf");
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	/**
	 * 获取IsWAF/conf目录
	 */
	public static File getIsWafConfDirectory() {
		// Each call runs the whole chain again, so every config read costs a classpath read plus
		// the directory checks.
		File f = new File(getIsWafDirectory(), "conf");
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	/**
	 * 获取IsWAF/conf/ext目录
	 */
	public static File getIsWafExtDirectory() {
		File f = new File(getIsWafConfDirectory(), "ext");
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	/**
	 * 获取IsWAF/database目录
	 */
	public static File getIsWafDatabaseDirectory() {
		File f = new File(getIsWafDirectory(), "database");
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	/**
	 * 获取IsWAF/database/hash目录
	 */
	public static File getDatabaseHashDirectory() {
		File f = new File(getIsWafDatabaseDirectory(), "hash");
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	/**
	 * 获取IsWAF/database/LogTmp目录
	 */
	public static File getLogTmpDirectory() {
		File f = new File(getIsWafDatabaseDirectory(), "LogTmp");
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	public static void deleteHashFile() {
		// Only regular files are removed; subdirectories are left in place.
		File[] hash = getDatabaseHashDirectory().listFiles();
		for (int i = 0; i < hash.length; i++) {
			File f = hash[i];
			if (f.isFile()) {
				f.delete();
			}
		}
	}

	// --------------------- 请求参数 --------------------

	public static String getDocumentRoot(HttpServletRequest request) {
		String webRoot = request.getSession().getServletContext().getRealPath("/");
		// When getRealPath gives no path, the classpath root is cut just before WEB-INF, e.g.
		// /srv/app/WEB-INF/classes/ gives /srv/app/.
		if (webRoot == null) {// fall back to the classpath location
			webRoot = CONFIG.getClass().getClassLoader().getResource("/").getPath();
			webRoot = webRoot.substring(0, webRoot.lastIndexOf("WEB-INF"));
		}
		// Backslashes become slashes, a trailing slash is added and runs of slashes are collapsed,
		// e.g. C:\app\ becomes C:/app/.
		return new StringBuilder(webRoot.replaceAll("\\\\", "/")).append("/").toString().replaceAll("/+", "/");
	}

	@Deprecated
	public static String getRequestFileRealPath(HttpServletRequest request) {
		String webRoot = new StringBuilder(getDocumentRoot(request).replaceAll("\\\\", "/")).append("/").toString().replaceAll("/+", "/");// Web根路径
		String context = request.getContextPath();// Web应用相对路径
		String uri = request.getRequestURI().replaceAll("/+", "/");// 请求相对路径
		String filePath = new StringBuilder(webRoot).append(uri).toString().replaceAll("/+", "/");
		// Example: root /srv/www/shop/, context /shop, uri /shop/a.jsp gives /srv/www/shop/a.jsp.
		// Otherwise, if the first segment of the URI is not a folder under the root, it is removed
		// as a context: uri /app/x.jsp with no /srv/www/app gives /srv/www/x.jsp.
		if (!"".equals(context) && webRoot.endsWith(new StringBuilder(context).append("/").toString())) {
			return new StringBuilder(webRoot.substring(0, webRoot.indexOf(context))).append(uri).toString();
		} else if (uri.split("/").length > 1) {
			String[] c = uri.split("/");
			if (!new File(new StringBuilder(webRoot).append(c[1]).toString()).exists()) {
				return new StringBuilder(webRoot).append(uri.replaceFirst(c[1], "")).toString().replaceAll("/+", "/");
			}
		}
		return filePath;
	}

	public static String getHttpRequestFileRealPath(HttpServletRequest request) {
		// Uses the servlet path, so the context path is left out, e.g. root /srv/app/ and servlet
		// path /a.jsp give /srv/app/a.jsp.
		String documentRoot = new StringBuilder(SysConfig.getDocumentRoot(request)).append("/").append(request.getServletPath()).toString();
		return documentRoot.replaceAll("\\\\", "/").replaceAll("/+", "/");
	}

	public static Map<String, String[]> getRequestParameterValues(HttpServletRequest request) {
		Map<String, String[]> requestParameters = new ConcurrentHashMap<String, String[]>();
		Enumeration<String> e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			// Keeps every value of each name, whereas getRequestParameter keeps only the first
			// value that getParameter returns.
			requestParameters.put(key, request.getParameterValues(key));
		}
		return requestParameters;
	}

	public static Map<String, Object> getRequestParameter(HttpServletRequest request) {
		Enumeration<String> e=  request.getParameterNames();
		Map<String, Object> requestParameters = new ConcurrentHashMap<String, Object>();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			requestParameters.put(key, request.getParameter(key));
		}
		return requestParameters;
	}

	public static String getRequestHeadersToSring(HttpServletRequest request) {
		Enumeration<String> e = request.getHeaderNames();
		List<String> ls = new ArrayList<String>();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			ls.add(new StringBuilder(name).append("=").append(request.getHeader(name)).toString());
		}
		// Values are joined as they are, without encoding, e.g. Host h and Accept x give
		// Host=h&Accept=x.
		return StringUtils.join(ls.toArray(new String[ls.size()]), "&");
	}

	public static Map<String, Object> getRequestHeadersToJson(HttpServletRequest request) {
		Enumeration<String> e = request.getHeaderNames();
		Map<String, Object> map = new ConcurrentHashMap<String, Object>();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			// For a repeated header getHeader gives only its first value.
			map.put(name, request.getHeader(name));
		}
		return map;
	}

	public static boolean staticResource(String uri) {
		try {
			if (StringUtil.isNotEmpty(uri)) {
				Properties p = getSysConfigProperties();
				// Appending turns a missing key into the text null instead of throwing.
				String suffixText = new StringBuilder().append(p.get("function.allow_suffix")).toString();
				String[] suffixes = suffixText.split(",");
				for (String suffix : suffixes) {
					// Only the URI is lower-cased, and list entries are used untrimmed, so
					// suffixes must be stored in lower case without spaces, e.g. .js matches a.JS.
					if (uri != null && uri.toLowerCase().endsWith(suffix)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			IsWafLogger.clog(e);
			return false;
		}
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * 加密
	 * 
	 * @param obj
	 * @param rkey
	 */
	public static String enContent(Object obj, String rkey) {
		// Serializes to JSON without HTML escaping, so characters such as < stay literal, then
		// encrypts with RC4 under rkey and returns Base64 text. deContent reverses these steps.
		return Base64.encodeBase64String(RC4.encryptionRC4Byte(new GsonBuilder().disableHtmlEscaping().create().toJson(obj), rkey));
	}

	/**
	 * 解密
	 * 
	 * @param text
	 * @param rkey
	 */
	public static String deContent(String text, String rkey) {
		try {
			// Any failure in decoding or decryption is logged and gives null.
			return RC4.decryptionRC4(Base64.decodeBase64(text.getBytes("UTF-8")), rkey);
		} catch (Exception e) {
			IsWafLogger.clog(e);
			return null;
		}
	}

	public static List<Map<String, Object>> getWhiteList() {
		try {
			File f = new File(getIsWafConfDirectory(), "whitelist.txt");
			if (f.exists()) {
				// The file must be a JSON array of objects with service, request_uri, domain, port
				// as a string, and an optional parameters list, which isWhiteList reads. Null is
				// returned on IO or JSON errors.
				return new GsonBuilder().disableHtmlEscaping().create().fromJson(FileUtils.readFileToString(f, "UTF-8"), new TypeToken<List<Map<String, Object>>>() {
				}.getType());
			} else {
				// When the file is absent the bundled default is copied, but this call still
				// returns null; the copy is read on the next call.
				InputStream in = CONFIG.getClass().getResourceAsStream("/whitelist.txt");
				if (!f.exists()) {
					IsWafUtil.copyInputStreamToFile(in, f);
				}
				if (in != null) {
					in.close();
				}
			}
		} catch (IOException e) {
			IsWafLogger.clog(e);
		} catch (JsonSyntaxException e) {
			IsWafLogger.clog(e);
		}
		return null;
	}

	public static List<String> getParameterNames(HttpServletRequest request) {
		List<String> ls = new ArrayList<String>();
		Enumeration<String> e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			ls.add(key);
		}
		return ls;
	}

	// An entry matches when service is equal, the servlet path, full URI or URI without context
	// equals request_uri ignoring case, and domain is * or both host and port are equal. A request
	// with no parameters then passes. Otherwise its set of parameter names must equal the entry's
	// list, order ignored, e.g. ?b=1&a=2 matches [a, b] but not [a].
	public static boolean isWhiteList(HttpServletRequest request, String service) {
		List<Map<String, Object>> wl = getWhiteList();
		try {
			if (wl != null) {
				for (Map<String, Object> map : wl) {
					List<String> ls = getParameterNames(request);
					String requestURI = (String) map.get("request_uri");
					String domain = (String) map.get("domain");
					// Port is parsed even when domain is *. Any entry whose port fails the cast or
					// the parse ends the whole check with false through the catch.
					int port = Integer.parseInt((String) map.get("port"));
					boolean uriMatcher = request.getServletPath().equalsIgnoreCase(requestURI) || request.getRequestURI().equalsIgnoreCase(requestURI) || request.getRequestURI().replaceFirst(request.getContextPath(), "").equalsIgnoreCase(requestURI);
					if (service.equals(map.get("service")) && uriMatcher && ("*".equals(domain) || (request.getServerName().equals(domain) && request.getServerPort() == port))) {
						if (ls.size() == 0) {
							return true;
						} else {
							Object obj = map.get("parameters");
							List<String> parameters = new ArrayList<String>();
							if (obj != null) {
								parameters = (List<String>) obj;
							}
							String[] requestParamArray = ls.toArray(new String[ls.size()]);
							String[] expectedParamArray = parameters.toArray(new String[parameters.size()]);
							// Sorting both arrays makes the comparison independent of order; a
							// name count that differs fails Arrays.equals.
							Arrays.sort(requestParamArray);
							Arrays.sort(expectedParamArray);
							if (Arrays.equals(requestParamArray, expectedParamArray)) {
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
		return false;
	}

	/**
	 * Returns an <code>InetAddress</code> object encapsulating what is most
	 * likely the machine's LAN IP address.
	 * <p/>
	 * This method will scan all IP addresses on all network interfaces on the
	 * host machine to determine the IP address most likely to be the machine's
	 * LAN address. If the machine has multiple IP addresses, this method will
	 * prefer a site-local IP address (e.g. 192.168.x.x or 10.10.x.x, usually
	 * IPv4) if the machine has one (and will return the first site-local
	 * address if the machine has more than one), but if the machine does not
	 * hold a site-local address, this method will return simply the first
	 * non-loopback address found (IPv4 or IPv6).
	 * <p/>
	 * If this method cannot find a non-loopback address using this selection
	 * algorithm, it will fall back to calling and returning the result of JDK
	 * method <code>InetAddress.getLocalHost</code>.
	 *
	 * @throws UnknownHostException If the LAN address of the machine cannot be found.
	 */
	public static InetAddress getLocalHostLANAddress() throws UnknownHostException {
		try {
			InetAddress candidateAddress = null;
			// Iterate all NICs (network interface cards)...
			for (Enumeration<?> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
				NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
				// Iterate all IP addresses assigned to each card...
				for (Enumeration<?> inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements();) {
					InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();
					if (!inetAddr.isLoopbackAddress()) {
						if (inetAddr.isSiteLocalAddress()) {
							// Found non-loopback site-local address.
							// Return it immediately...
							return inetAddr;
						} else if (candidateAddress == null) {
							// Found non-loopback address, but not necessarily site-local.
							// Store it as a candidate to be returned if a
							// site-local address is not subsequently found...
							candidateAddress = inetAddr;
							// Note that we don't repeatedly assign non-loopback non-site-local
							// addresses as candidates, only the first. For subsequent iterations,
							// candidate will be non-null.
						}
					}
				}
			}
			if (candidateAddress != null) {
				// We did not find a site-local address, but we found some other non-loopback address.
				return candidateAddress;
			}
			// At this point, we did not find a non-loopback address.
			// Fall back to returning whatever InetAddress.getLocalHost() returns...
			InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
			if (jdkSuppliedAddress == null) {
				throw new UnknownHostException("The JDK InetAddress.getLocalHost() method unexpectedly returned null.");
			}
			return jdkSuppliedAddress;
		} catch (Exception e) {
			// Any failure, including the UnknownHostException thrown just above, is wrapped again
			// with the original as its cause.
			UnknownHostException unknownHostException = new UnknownHostException("Failed to determine LAN address: " + e);
			unknownHostException.initCause(e);
			throw unknownHostException;
		}
	}

	public static InetAddress getLocalHost() {
		InetAddress inetAddress = null;
		try {
			// The JDK lookup is tried first, and interfaces are scanned only if it throws. If both
			// fail, the error is logged and null is returned.
			inetAddress = InetAddress.getLocalHost();
		} catch (Exception e) {
			try {
				inetAddress = SysConfig.getLocalHostLANAddress();
			} catch (UnknownHostException e1) {
				IsWafLogger.clog(e);
			}
		}
		return inetAddress;
	}

	public static void setInstallURL(HttpServletRequest request) {
		String path = request.getContextPath();
		String basePath = new StringBuilder(request.getScheme()).append("://").append(request.getServerName()).append(":").append(request.getServerPort()).append(path).append("/").toString();
		installURL = basePath;
	}
}
