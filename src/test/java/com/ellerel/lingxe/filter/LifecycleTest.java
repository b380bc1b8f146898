/*
 * Plays the container's part at start and stop. The listener runs against a servlet context that
 * records filter registrations. A filter is then initialised and destroyed, and starting the log
 * upload task afterwards must fail.
 */
package com.ellerel.lingxe.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ellerel.lingxe.WafTestSupport;
import com.ellerel.lingxe.schedule.ClientLogTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The web app's start and stop, as the container drives them.
 */
public class LifecycleTest extends WafTestSupport {

	@Test
	public void listenerRegistersTheFilterAndDestroyStopsTheLogUpload() throws Exception {
		final List<Object> registered = new ArrayList<Object>();
		// addFilter records the class name and returns a proxy that records the third argument of
		// every call on the registration; for addMappingForUrlPatterns that argument is the URL
		// pattern array.
		MockServletContext context = new MockServletContext() {
			@Override
			public FilterRegistration.Dynamic addFilter(String name, String className) {
				registered.add(className);
				return (FilterRegistration.Dynamic) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { FilterRegistration.Dynamic.class },
						(proxy, method, args) -> registered.add(args[2]));
			}
		};
		new IsWafListener().contextInitialized(new ServletContextEvent(context));
		assertEquals(IsWafFilter.class.getName(), registered.get(0));
		assertArrayEquals(new String[] { "/*" }, (String[]) registered.get(1));

		IsWafFilter filter = new IsWafFilter();
		filter.init(new MockFilterConfig(context, "IsWafFilter"));
		filter.destroy();
		try {
			// Starting the upload task again must throw IllegalStateException, which shows destroy
			// cancelled it. Reaching fail means the task still runs.
			ClientLogTask.start();
			fail("the upload timer still runs");
		} catch (IllegalStateException e) {
			// cancelled by destroy
		}
	}
}
