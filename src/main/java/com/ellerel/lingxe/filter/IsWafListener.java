/*
 * Registers IsWafFilter with the servlet context at start-up, so no deployment-descriptor entry is
 * needed; contextDestroyed only logs.
 */
package com.ellerel.lingxe.filter;

import java.util.EnumSet;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class IsWafListener implements ServletContextListener {
	private static final Logger logger = Logger.getLogger("iswaf");
	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
		logger.info("Context Destroyed......");
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext sc = sce.getServletContext();
		FilterRegistration.Dynamic filter = sc.addFilter("IsWafFilter", "com.ellerel.lingxe.filter.IsWafFilter");  
        EnumSet<DispatcherType> disps = EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD);
        // The filter is mapped to every path for direct and forwarded dispatches; true places it
        // after filter mappings declared in the deployment descriptor.
        filter.addMappingForUrlPatterns(disps, true, new String[]{"/*"});
	}

}
