/*
 * Runs the agent's console traffic against an in-process HTTP server. The server is started before
 * each test, and its URL is written into the API config keys. Each handler call records the
 * request path and the decoded form body, and returns whatever the test last put in answer. The
 * tests then check the registration results and whether uploaded access-log lines are kept or
 * dropped.
 */
package com.ellerel.lingxe.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellerel.lingxe.WafTestSupport;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.TransferClientLog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Registration and log upload against a console that the test starts on a free loopback port.
 */
public class ConsoleTest extends WafTestSupport {

	private HttpServer console;

	private String answer;

	private String received;

	@Before
	public void startConsole() throws Exception {
		// Port 0 lets the OS pick a free loopback port, which is read back below to build the
		// URLs.
		console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		console.createContext("/", ex -> {
			received = ex.getRequestURI() + " " + URLDecoder.decode(IOUtils.toString(ex.getRequestBody(), "UTF-8"), "UTF-8");
			// Each test must set answer before triggering a request, because the handler reads it
			// on every exchange.
			byte[] body = answer.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		console.start();
		String url = "http://127.0.0.1:" + console.getAddress().getPort();
		setConfig("system.iswaf_connect_api", url + "/api");
		setConfig("system.iswaf_log_api", url + "/log");
	}

	@After
	public void stopConsole() {
		console.stop(0);
	}

	@Test
	public void registrationStoresTheKeys() throws Exception {
		setConfig("installed", "0");
		setConfig("system.rc4_key", "");
		answer = "{\"rc4Key\":\"new-rc4\",\"connectKey\":\"new-connect\"}";
		new InstallTask().install();
		// The query names the registration action, and the URL-decoded form body carries
		// fromtype=java.
		assertEquals("/api?s=Api-Index-regByInstall fromtype=java", received);
		Properties p = SysConfig.getSysConfigProperties();
		assertEquals("1", p.getProperty("installed"));
		assertEquals("new-rc4", p.getProperty("system.rc4_key"));
		assertEquals("new-connect", p.getProperty("system.iswaf_connect_key"));
	}

	@Test
	public void uploadedLinesAreDroppedOnStatusTrueAndKeptOnFalse() throws Exception {
		MockHttpServletRequest request = request("GET", "/index.jsp");
		request.addParameter("q", "hello");
		filter(request, new MockHttpServletResponse());
		String line = accessLog().get(0);

		// The reply is encrypted with the test RC4 key, the same way the log API's answers are
		// encrypted.
		answer = SysConfig.enContent(Collections.singletonMap("status", false), RC4_KEY);
		new TransferClientLog(true).postClientLog();
		assertTrue(received.startsWith("/log "));
		assertTrue(received.contains("connectkey=" + CONNECT_KEY));
		// With status false, the one recorded line stays in the access log unchanged.
		assertEquals(Collections.singletonList(line), accessLog());

		answer = SysConfig.enContent(Collections.singletonMap("status", true), RC4_KEY);
		new TransferClientLog(true).postClientLog();
		assertEquals(0, SysConfig.getIsWafDatabaseDirectory().list().length); // no access log, no tmp- file
	}
}
