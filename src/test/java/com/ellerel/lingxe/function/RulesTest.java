/*
 * Checks the detection rules loaded from the shipped configuration by feeding fixed inputs
 * straight to the SQL-injection, path-traversal and XSS checkers, then asserting each verdict or
 * each filtered output.
 */
package com.ellerel.lingxe.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellerel.lingxe.WafTestSupport;
import com.ellerel.lingxe.common.SysConfig;

import java.util.Properties;

import org.junit.Test;

/**
 * The shipped rules (SysConfig.properties) that the modules rest on.
 */
public class RulesTest extends WafTestSupport {

	@Test
	public void sqlKeywordNeedsItsFollower() throws Exception {
		Properties p = SysConfig.getSysConfigProperties();
		SqlInject sql = new SqlInject();
		assertTrue(sql.isSqlInject("1 UNION ALL SELECT null", p));
		assertTrue(sql.isSqlInject("1;drop table users", p));
		assertTrue(sql.isSqlInject("1 and sleep(5)", p));
		// Plain English that contains SELECT or AND must not trip the check, and neither may a
		// browser user-agent.
		assertFalse(sql.isSqlInject("please select a size", p));
		assertFalse(sql.isSqlInject("bread and butter", p));
		assertFalse(sql.isSqlInject("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko)", p));
	}

	@Test
	public void traversalNeedsTwoStepsOrAListedSuffix() {
		// The configured suffix list is wrapped as an escaped dot followed by an alternation
		// group, which is the form FileMode.test takes.
		String suffix = "\\.(" + SysConfig.getSysConfigProperties().getProperty("function.filemode.suffix") + ")";
		FileMode fileMode = new FileMode();
		assertFalse(fileMode.test("../images/logo.png", suffix));
		assertTrue(fileMode.test("../conf/app.properties", suffix));
		assertTrue(fileMode.test("..\\..\\windows\\win.ini", suffix));
		assertTrue(fileMode.test("/WEB-INF/../x", suffix));
	}

	@Test
	public void xssFilterChangesOnlyMarkupAndScript() {
		XssFilter filter = new XssFilter();
		// A lone less-than or greater-than outside a tag survives unchanged. Only a tag, an
		// event-handler equals sign and a script-scheme colon are rewritten.
		assertEquals("1 < 2 and 3 > 2", filter.filter("1 < 2 and 3 > 2"));
		assertEquals("the onion = 3", filter.filter("the onion = 3"));
		assertEquals("&lt;img src=x onerror=alert(1)&gt;", filter.filter("<img src=x onerror=alert(1)>"));
		assertEquals("\" onmouseover&#61;\"alert(1)", filter.filter("\" onmouseover=\"alert(1)"));
		assertEquals("JavaScript&#58;alert(1)", filter.filter("JavaScript :alert(1)"));
	}
}
