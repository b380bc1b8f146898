/*
 * Base for the integration tests. Before each test it points catalina.home at a fresh temporary
 * folder, creates a web root inside it, and marks the agent installed with known RC4 and connect
 * keys. Subclasses build mock requests rooted at that web root, send them through IsWafFilter with
 * a recording chain, and read back the access log decrypted with the same RC4 key.
 */
package com.ellerel.lingxe;

import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.filter.IsWafFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * An installed agent in a temporary install folder (catalina.home), and requests through IsWafFilter.
 */
public abstract class WafTestSupport {

	protected static final String RC4_KEY = "test-rc4-key";

	protected static final String CONNECT_KEY = "test-connect-key";

	/**
	 * JUnit recreates and deletes this folder around each test, so files written in one test are
	 * gone in the next.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	protected File webRoot;

	@Before
	public void install() throws IOException {
		// Set first, before the setConfig calls below, so the settings are written under this
		// test's home.
		System.setProperty("catalina.home", home.getRoot().getPath());
		webRoot = home.newFolder("webapp");
		setConfig("installed", "1");
		setConfig("system.rc4_key", RC4_KEY);
		setConfig("system.iswaf_connect_key", CONNECT_KEY);
	}

	/**
	 * Read-modify-write: fetches the whole property set, changes one key and stores the set back,
	 * so other settings are kept.
	 */
	protected void setConfig(String key, String value) throws IOException {
		Properties p = SysConfig.getSysConfigProperties();
		p.setProperty(key, value);
		SysConfig.setSysConfigProperties(p);
	}

	protected File conf(String name, String content) throws IOException {
		File f = new File(SysConfig.getIsWafConfDirectory(), name);
		FileUtils.writeStringToFile(f, content, "UTF-8");
		return f;
	}

	protected MockHttpServletRequest request(String method, String uri) {
		// The file: base path makes the mock context resolve resources inside webRoot. The servlet
		// path is set to the URI because the mock request does not derive it.
		MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("file:" + webRoot.getPath()), method, uri);
		request.setServletPath(uri);
		return request;
	}

	protected MockFilterChain filter(MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
		// A fresh chain records the request it is called with. Its getRequest stays null when the
		// filter never calls it, which tests use to detect a blocked request.
		MockFilterChain chain = new MockFilterChain();
		new IsWafFilter().doFilter(request, response, chain);
		return chain;
	}

	/**
	 * The access log's lines, decrypted
	 */
	protected List<String> accessLog() throws IOException {
		List<String> lines = new ArrayList<String>();
		// Only files whose names start with access-log- are read. Each line is one encrypted
		// record, decrypted with RC4_KEY, and files are visited in the order listFiles returns.
		for (File f : SysConfig.getIsWafDatabaseDirectory().listFiles()) {
			if (f.getName().startsWith("access-log-")) {
				for (String line : FileUtils.readLines(f, "UTF-8")) {
					lines.add(SysConfig.deContent(line, RC4_KEY));
				}
			}
		}
		return lines;
	}
}
