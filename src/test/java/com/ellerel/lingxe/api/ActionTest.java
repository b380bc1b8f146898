/*
 * Drives the remote console API end to end. Each call builds the command map the console sends,
 * encrypts it with the test RC4 key into one form parameter, and posts it to /iswaf.api through
 * the filter; callers decrypt the reply when it is encrypted. Several tests change a setting with
 * a command and then prove the effect by sending a probe parameter through the filter and checking
 * how it comes out.
 */
package com.ellerel.lingxe.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellerel.lingxe.WafTestSupport;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The console's commands, posted to /iswaf.api as the console posts them.
 */
public class ActionTest extends WafTestSupport {

	/**
	 * pairs alternate name and value; for example ("type", "1") adds type=1. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private String call(String connectKey, String controller, String action, Object... pairs) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("connectkey", connectKey);
		data.put("controller", controller);
		data.put("action", action);
		for (int i = 0; i < pairs.length; i += 2) {
			data.put((String) pairs[i], pairs[i + 1]);
		}
		MockHttpServletRequest request = request("POST", "/iswaf.api");
		// The whole command, connect key included, travels encrypted in this single parameter.
		request.addParameter("__LINGXEConnectData__", SysConfig.enContent(data, RC4_KEY));
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter(request, response);
		// Returns the raw body. Callers that expect JSON decrypt it, while the info page is read
		// as it comes.
		return response.getContentAsString();
	}

	private String index(String action, Object... pairs) throws Exception {
		// Every command sent through here targets the Index controller with the correct connect
		// key.
		return SysConfig.deContent(call(CONNECT_KEY, "Index", action, pairs), RC4_KEY);
	}

	private String injected(String uri) throws Exception {
		MockHttpServletRequest request = request("GET", uri);
		// The probe mixes a tag with a quoted or-clause, so the result shows which modules ran:
		// XSS turns <b> into &lt;b&gt; and injection turns or into &#111;r.
		request.addParameter("q", "<b>1' or '1'='1</b>");
		// Returns the q value the application would see, read from the request the chain received.
		return filter(request, new MockHttpServletResponse()).getRequest().getParameter("q");
	}

	@Test
	public void connectStatus() throws Exception {
		// type=info returns an HTML table that is not encrypted, so it is checked without
		// deContent.
		assertTrue(call(CONNECT_KEY, "Index", "connectStatus", "type", "info").contains("<td>java.version</td>"));
		assertTrue(index("connectStatus", "type", "1").contains("\"version\":\"1.0.0\""));
		assertTrue(index("connectStatus", "type", "2").contains("\"maxMemory\":"));
		// Port 0 lets the system choose a free port. The stub answers every /api call with the two
		// bytes ok, which the empty-type status then reports as cts.
		HttpServer console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		console.createContext("/api", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		console.start();
		try {
			// Points the agent at the stub console so the status call's connection check reaches
			// it.
			setConfig("system.iswaf_connect_api", "http://127.0.0.1:" + console.getAddress().getPort() + "/api");
			String info = index("connectStatus", "type", "");
			assertTrue(info.contains("\"cts\":\"ok\""));
			assertTrue(info.contains("\"logdirperms\":6"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server thread and port
			// open.
			console.stop(0);
		}
	}

	@Test
	public void setModeSilencesOneServerAndPort() throws Exception {
		// Silent mode for localhost on port 80 leaves the probe unchanged even though it is an
		// attack. Turning it off brings back both escapes.
		assertEquals("{\"result\":true}", index("setMode", "servername", "localhost", "port", "80", "mode", "on"));
		assertEquals("<b>1' or '1'='1</b>", injected("/index.jsp"));
		index("setMode", "servername", "localhost", "port", "80", "mode", "off");
		assertEquals("&lt;b&gt;1' &#111;r '1'='1&lt;/b&gt;", injected("/index.jsp"));
	}

	@Test
	public void getDirFileScansThenReturnsTheResult() throws Exception {
		FileUtils.writeStringToFile(new File(webRoot, "admin/cmd.jsp"), "<% %>", "UTF-8");
		FileUtils.writeStringToFile(new File(webRoot, "index.html"), "", "UTF-8");
		// The first call returns null and the second returns the finished result, which counts one
		// file and names cmd.jsp by its canonical path.
		assertEquals("null", index("getDirFile"));
		String result = index("getDirFile");
		assertTrue(result.contains("\"filecount\":1"));
		assertTrue(result.contains(new File(webRoot, "admin/cmd.jsp").getCanonicalPath()));
	}

	@Test
	public void getFileInfoResolvesIncludes() throws Exception {
		FileUtils.writeStringToFile(new File(webRoot, "head.jsp"), "<title>t</title>", "UTF-8");
		File page = new File(webRoot, "page.jsp");
		// The page includes head.jsp and holds a literal backslash-u escape, so the reply shows
		// the include inlined and the escape decoded.
		FileUtils.writeStringToFile(page, "<%@ include file=\"head.jsp\" %><p>\\u4f60</p>", "UTF-8");
		String info = index("getFileInfo", "filename", page.getPath());
		assertTrue(info.contains("\"content\":\"<title>t</title><p>\u4f60</p>\""));
		// The MD5 is taken over page.jsp's bytes on disk, not over the content with the include
		// resolved.
		assertTrue(info.contains("\"md5\":\"" + DigestUtils.md5Hex(FileUtils.readFileToByteArray(page)) + "\""));
	}

	@Test
	public void whitelistReplacesTheWhitelistThatTheModulesRead() throws Exception {
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("request_uri", "/search.jsp");
		entry.put("domain", "*");
		entry.put("port", "80");
		entry.put("service", "xssclean");
		entry.put("parameters", new String[] { "q" });
		// The entry exempts only the xssclean service for q on /search.jsp, so the probe keeps its
		// tag but still gets the injection escape.
		assertEquals("{\"result\":true}", index("whitelist", "whitelist", new Object[] { entry }));
		assertEquals("<b>1' &#111;r '1'='1</b>", injected("/search.jsp"));
	}

	@Test
	public void hotFixIsAddedAndRemoved() throws Exception {
		Map<String, Object> trigger = new HashMap<String, Object>();
		trigger.put("route", "/item.jsp");
		Map<String, Object> replace = new HashMap<String, Object>();
		replace.put("key", "q");
		replace.put("function", "intval");
		// The hot fix applies intval to q on /item.jsp, and the non-numeric probe comes out as -1.
		// After delhotfix the normal escapes return.
		assertEquals("{\"result\":true}", index("aehotfix", "id", "fix1", "trigger", trigger, "replace", new Object[] { replace }));
		assertEquals("-1", injected("/item.jsp"));
		assertEquals("{\"result\":true}", index("delhotfix", "id", "fix1"));
		assertEquals("&lt;b&gt;1' &#111;r '1'='1&lt;/b&gt;", injected("/item.jsp"));
	}

	@Test
	public void serviceSetSwitchesModules() throws Exception {
		// Turning xss and inject off drops both from function.open and keeps the order of the
		// rest. Turning xss on puts it back right after upload.
		assertEquals("{\"result\":true}", index("service_set", "xss", "off", "inject", "off"));
		assertEquals("upload,servers,webshell,struts,filemode,extensions", SysConfig.getSysConfigProperties().getProperty("function.open"));
		assertEquals("<b>1' or '1'='1</b>", injected("/index.jsp"));
		index("service_set", "xss", "on");
		assertEquals("upload,xss,servers,webshell,struts,filemode,extensions", SysConfig.getSysConfigProperties().getProperty("function.open"));
	}

	@Test
	public void systemConfigSetsOneSetting() throws Exception {
		// With function.xss.action set to 3, the tag stays in the probe while injection escaping
		// still applies.
		assertEquals("{\"result\":true}", index("system_config", "key", "function.xss.action", "value", "3"));
		assertEquals("<b>1' &#111;r '1'='1</b>", injected("/index.jsp"));
	}

	@Test
	public void logFetchHandsOverTheAccessLog() throws Exception {
		injected("/index.jsp");
		String reply = SysConfig.deContent(call(CONNECT_KEY, "Log", "fetch"), RC4_KEY);
		// Extracts the first quoted item of the reply's JSON array, whose quotes arrive
		// backslash-escaped. That item is itself an encrypted log line.
		String line = reply.replaceAll(".*\\[\\\\\"([^\\\\]+)\\\\\".*", "$1");
		assertTrue(SysConfig.deContent(line, RC4_KEY).contains("\"isAttack\":true"));
		// Fetching hands the log over: afterwards no access-log line remains on disk.
		assertTrue(accessLog().isEmpty());
	}

	@Test
	public void logErrorLogHandsOverTheErrorLog() throws Exception {
		IsWafLogger.clog("disk full");
		// The error appears in the decrypted JSON reply with its tab and newline escaped as \t and
		// \n.
		assertTrue(SysConfig.deContent(call(CONNECT_KEY, "Log", "error_log"), RC4_KEY).contains("\\tdisk full\\n"));
	}

	@Test
	public void wrongConnectKeyIsRefused() throws Exception {
		// With a wrong key the reply decrypts to null and the command is not applied, so installed
		// stays set.
		assertEquals("null", SysConfig.deContent(call("wrong", "Index", "system_config", "key", "installed", "value", "0"), RC4_KEY));
		assertTrue(SysConfig.isInstalled());
	}
}
