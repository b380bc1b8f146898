/*
 * Sends mock requests through IsWafFilter as the container would and checks what reaches the next
 * step. The outcome is a rewritten request when values are replaced, the untouched original when
 * nothing applies, or no chain call and Access Denied in the body when the request is blocked.
 * Other tests set up whitelists, hot fixes, silent mode and module actions through files and
 * settings. They then read the decrypted access log or the error log to confirm what was recorded.
 */
package com.ellerel.lingxe.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.lingxe.WafTestSupport;
import com.ellerel.lingxe.common.SysConfig;

import java.io.File;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Request inspection through IsWafFilter.doFilter, as the container calls it.
 */
public class IsWafFilterTest extends WafTestSupport {

	private static final String INJECTION = "1' or '1'='1";

	/**
	 * JUnit 4 creates a new instance for each test method, so the response content never carries
	 * over between tests.
	 */
	private MockHttpServletResponse response = new MockHttpServletResponse();

	private HttpServletRequest get(String uri, String q) throws Exception {
		MockHttpServletRequest request = request("GET", uri);
		request.addParameter("q", q);
		// Returns the request the chain saw, which may be a wrapper rather than the mock passed
		// in.
		return (HttpServletRequest) filter(request, response).getRequest();
	}

	private void assertDenied(MockHttpServletRequest request) throws Exception {
		MockFilterChain chain = filter(request, response);
		// A null chain request means the filter never passed the request on.
		assertNull(chain.getRequest());
		assertEquals("Access Denied", response.getContentAsString());
	}

	private void assertUntouched(String uri) throws Exception {
		MockHttpServletRequest request = request("GET", uri);
		request.addParameter("q", INJECTION);
		// assertSame demands the very mock object, so even a wrapper carrying identical values
		// fails.
		assertSame(request, filter(request, response).getRequest());
	}

	@Test
	public void notInstalledPassesUntouched() throws Exception {
		// With installed set to 0, the filter passes the request on unchanged despite the
		// injection.
		setConfig("installed", "0");
		assertUntouched("/index.jsp");
	}

	@Test
	public void sqlInjectionIsReplacedInParametersCookiesAndHeaders() throws Exception {
		MockHttpServletRequest request = request("GET", "/index.jsp");
		request.addParameter("q", INJECTION);
		request.addParameter("name", "alice");
		request.setCookies(new Cookie("id", "1 union select password from users"));
		// The cookie and header are replaced too, while the clean name parameter comes through as
		// is. A letter of each matched keyword becomes a numeric character reference, including
		// the or inside password.
		request.addHeader("X-Forwarded-For", "1 and 1=1");
		HttpServletRequest seen = (HttpServletRequest) filter(request, response).getRequest();
		assertEquals("1' &#111;r '1'='1", seen.getParameter("q"));
		assertEquals("alice", seen.getParameter("name"));
		assertEquals("1 &#117;nion &#115;elect passw&#111;rd from users", seen.getCookies()[0].getValue());
		assertEquals("1 &#97;nd 1=1", seen.getHeader("X-Forwarded-For"));
	}

	@Test
	public void xssIsNeutralisedInParametersAndHeaders() throws Exception {
		MockHttpServletRequest request = request("GET", "/index.jsp");
		request.addParameter("q", "<script>alert(1)</script>");
		request.addHeader("Referer", "javascript:alert(1)");
		// X-Q combines a tag with the injection, showing that XSS and injection escapes apply
		// together to headers.
		request.addHeader("X-Q", "<b>" + INJECTION);
		HttpServletRequest seen = (HttpServletRequest) filter(request, response).getRequest();
		assertEquals("&lt;script&gt;alert(1)&lt;/script&gt;", seen.getParameter("q"));
		// The javascript: protocol in Referer keeps its text but loses the colon, as XssFilter
		// rewrites it.
		assertEquals("javascript&#58;alert(1)", seen.getHeader("Referer"));
		assertEquals("&lt;b&gt;1' &#111;r '1'='1", seen.getHeader("X-Q"));
	}

	@Test
	public void pathTraversalIsReplaced() throws Exception {
		// Each slash becomes &#47;, which breaks the ../ sequence while leaving the dots in place.
		assertEquals("..&#47;..&#47;etc&#47;passwd", get("/index.jsp", "../../etc/passwd").getParameter("q"));
	}

	@Test
	public void uploadWithForbiddenSuffixIsDeniedOtherUploadsKeepTheirBody() throws Exception {
		// A .jsp file name gets the request denied.
		assertDenied(upload("shell.jsp"));

		MockHttpServletRequest request = upload("notes.txt");
		// The expected body comes from a second, identical request, because reading the first
		// request's stream here would leave nothing for the filter.
		byte[] body = IOUtils.toByteArray(upload("notes.txt").getInputStream());
		ServletRequest seen = filter(request, response).getRequest();
		// The permitted upload reaches the application byte for byte.
		assertArrayEquals(body, IOUtils.toByteArray(seen.getInputStream()));
	}

	@Test
	public void uploadWithNulInTheFileNameIsDenied() throws Exception {
		// A NUL character inside the file name is denied, even though the name ends in .png.
		assertDenied(upload("image\0.png"));
	}

	private MockHttpServletRequest upload(String fileName) {
		MockHttpServletRequest request = request("POST", "/upload");
		request.setContentType("multipart/form-data; boundary=XyZ");
		// Two parts, a file with the given name and a plain title field, separated by boundary XyZ
		// with CRLF line ends.
		request.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nnotes\r\n--XyZ--\r\n").getBytes());
		return request;
	}

	@Test
	public void sensitiveServerUrlIsDenied() throws Exception {
		// The path alone is enough to be denied; no parameters are needed.
		assertDenied(request("GET", "/manager/html"));
	}

	@Test
	public void jspWebshellIsDeniedThroughItsInclude() throws Exception {
		// Only inc.jsp holds the command execution, and page.jsp merely includes it, so the denial
		// shows that includes are followed.
		FileUtils.writeStringToFile(new File(webRoot, "inc.jsp"), "<% Process process = Runtime.getRuntime().exec(request.getParameter(\"c\"));\n process.getInputStream(); %>", "UTF-8");
		FileUtils.writeStringToFile(new File(webRoot, "page.jsp"), "<html><%@ include file=\"inc.jsp\" %></html>", "UTF-8");
		FileUtils.writeStringToFile(new File(webRoot, "plain.jsp"), "<html><% out.print(new java.util.Date()); %></html>", "UTF-8");
		assertDenied(request("GET", "/page.jsp"));
		// plain.jsp also contains code but is let through with its parameter intact.
		assertEquals("hello", get("/plain.jsp", "hello").getParameter("q"));
	}

	@Test
	public void strutsOgnlIsDenied() throws Exception {
		MockHttpServletRequest request = request("GET", "/login.action");
		// The OGNL expression sits in a parameter name with an empty value, so parameter names are
		// inspected, not only values.
		request.addParameter("redirect:${#context[\"xwork.MethodAccessor.denyMethodExecution\"]=false}", "");
		assertDenied(request);
	}

	@Test
	public void hotFixRuleReplacesParameterOnItsRoute() throws Exception {
		// ext.list names fix1, and ext.fix1 holds its JSON: the route /item.jsp, intval for q, and
		// a regex str_replace that deletes every character outside a to z from sort.
		conf("ext.properties", "ext.list=fix1\next.fix1={\"trigger\":{\"route\":\"/item.jsp\"},\"replace\":[{\"key\":\"q\",\"function\":\"intval\"},"
				+ "{\"key\":\"sort\",\"function\":\"str_replace\",\"args\":[\"[^a-z]\",\"\"]}]}");
		MockHttpServletRequest request = request("GET", "/item.jsp");
		request.addParameter("q", "abc");
		request.addParameter("sort", "name;drop");
		HttpServletRequest seen = (HttpServletRequest) filter(request, response).getRequest();
		// abc is not a number and becomes -1, and name;drop loses its semicolon to become
		// namedrop.
		assertEquals("-1", seen.getParameter("q"));
		assertEquals("namedrop", seen.getParameter("sort"));
		// On another route the rule does not apply, and abc needs no escaping.
		assertEquals("abc", get("/other.jsp", "abc").getParameter("q"));
	}

	@Test
	public void staticResourcePassesWithoutInspection() throws Exception {
		// A .css path passes as the very same object and writes no access log line.
		assertUntouched("/css/site.css");
		assertTrue(accessLog().isEmpty());
	}

	@Test
	public void whitelistSkipsOnlyItsModule() throws Exception {
		// The entry skips only the inject service, for q on /search.jsp.
		conf("whitelist.txt", "[{\"request_uri\":\"/search.jsp\",\"domain\":\"*\",\"port\":\"0\",\"service\":\"inject\",\"parameters\":[\"q\"]}]");
		assertEquals(INJECTION, get("/search.jsp", INJECTION).getParameter("q"));
		// XSS still runs on the whitelisted path, so <b> is escaped.
		assertEquals("&lt;b&gt;", get("/search.jsp", "<b>").getParameter("q"));
		// Any other path gets the normal injection escape.
		assertEquals("1' &#111;r '1'='1", get("/index.jsp", INJECTION).getParameter("q"));
	}

	@Test
	public void silentModeLogsTheAttackButNeverChangesTheRequest() throws Exception {
		// The key is the server name and port joined by a dash, matching the mock requests'
		// default of localhost on port 80.
		conf("silent.properties", "localhost-80=on");
		assertUntouched("/manager/html");
		// The log records the injection in q as an attack even though the request reached the
		// chain unchanged.
		assertTrue(accessLog().get(0).contains("\"inject\":{\"q\":[\"1' or '1'='1\"]}"));
	}

	@Test
	public void accessLogRecordsEveryInspectedRequestEncrypted() throws Exception {
		get("/index.jsp", "hello");
		get("/index.jsp", INJECTION);
		List<String> log = accessLog();
		assertEquals(2, log.size());
		// Records keep the original parameter values, and the lines come back in the order the
		// requests were sent.
		assertTrue(log.get(0).contains("\"request_uri\":\"/index.jsp\",\"param\":{\"q\":[\"hello\"]}"));
		assertTrue(log.get(0).contains("\"isAttack\":false"));
		// The attack object nests module name, then parameter name, then the original flagged
		// values.
		assertTrue(log.get(1).contains("\"isAttack\":true,\"attack\":{\"inject\":{\"q\":[\"1' or '1'='1\"]}}"));
	}

	@Test
	public void errorsGoToTheErrorLog() throws Exception {
		conf("whitelist.txt", "[not json");
		// An unparsable whitelist file does not stop inspection: the injection is still escaped,
		// and the JSON exception's name is written to iswaf.log.
		assertEquals("1' &#111;r '1'='1", get("/index.jsp", INJECTION).getParameter("q"));
		assertTrue(FileUtils.readFileToString(new File(SysConfig.getIsWafDatabaseDirectory(), "iswaf.log"), "UTF-8").contains("JsonSyntaxException"));
	}

	@Test
	public void anExceptionOfTheAppReachesTheContainerAndTheAppRunsOnce() throws Exception {
		// An array, so the lambda can increment the count.
		final int[] calls = { 0 };
		try {
			// The chain throws as a failing application would.
			new IsWafFilter().doFilter(request("GET", "/index.jsp"), response, (req, resp) -> {
				calls[0]++;
				throw new ServletException("app");
			});
			fail();
		} catch (ServletException e) {
			assertEquals("app", e.getMessage());
		}
		// The application ran exactly once, so the filter does not run the chain again after the
		// exception.
		assertEquals(1, calls[0]);
	}

	@Test
	public void silentActionRecordsButNeverBlocks() throws Exception {
		// With the servers module's action set to 3, the sensitive URL reaches the chain. The log
		// still records it under servers with an empty parameter name.
		setConfig("function.servers.action", "3");
		MockHttpServletRequest request = request("GET", "/manager/html");
		assertFalse(filter(request, response).getRequest() == null);
		assertTrue(accessLog().get(0).contains("\"servers\":{\"\":[\"/manager/html\"]}"));
	}
}
