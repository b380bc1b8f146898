/*
 * Servlet filter that runs the configured request checks before the application sees a request.
 * doFilter passes requests through untouched until installation is done, sends the management API
 * call to Action, and skips static resources. For other requests it builds a Function through
 * functionInit and logs it. It then either forwards a wrapped request carrying any rewritten
 * values or answers "Access Denied". In silent mode the checks still run and are logged, but the
 * request always proceeds. init starts the client-log task and the install task, and destroy
 * closes the log task.
 */
package com.ellerel.lingxe.filter;

import com.ellerel.lingxe.Log;
import com.ellerel.lingxe.api.Action;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.function.Function;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.request.FileUploadRequestWrapper;
import com.ellerel.lingxe.request.RequestWrapper;
import com.ellerel.lingxe.schedule.ClientLogTask;
import com.ellerel.lingxe.schedule.InstallTask;
import com.ellerel.lingxe.util.IsWafUtil;
import com.ellerel.lingxe.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IsWafFilter implements Filter {
	private static final Logger logger = Logger.getLogger("iswaf");
	@Override
	public void destroy() {
		logger.info("IsWaf destroy.......");
		ClientLogTask.close();
	}
	
	/**
	 * Runs each check listed in "function.open" (lower-cased, comma-separated) in order, first
	 * setting the action from "function.<name>.action" or, if that is empty, the default replace
	 * action. Only methods of Function taking exactly one IsWafFunction are invoked. The loop
	 * stops at the first check that clears doChain. Any exception, such as a missing property,
	 * makes the method return null.
	 */
	public Function functionInit(HttpServletRequest request,HttpServletResponse response){
		try {
			Function function = new Function(request, response);
			String[] funcArrays = function.getProperties().getProperty("function.open").trim().toLowerCase().split(",");
			Map<String,Method> methodsMap = IsWafUtil.getMethodsMap(Function.class);
			for(int i = 0 ;i < funcArrays.length ; i++){
				String s = funcArrays[i];
				String action = function.getProperties().getProperty("function."+s+".action").trim();
				function.setAction(StringUtil.isNotEmpty(action) ? action : Constants.SYS_CONFIG_REQUEST_REPLACE);
				Type[]genericParameterTypes = methodsMap.containsKey(s) ? methodsMap.get(s).getGenericParameterTypes() : new Type[0];
				if(methodsMap.containsKey(s) && (genericParameterTypes.length == 1) && genericParameterTypes[0].toString().equals("class com.ellerel.lingxe.function.IsWafFunction")){
					methodsMap.get(s).invoke(function, function);
					if(!function.isDoChain()){
						return function;
					}
				}
			}
			return function;
		} catch (Exception e) {
			IsWafLogger.clog("Iswaf加载配置文件错误.");
			return null;
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)throws IOException, ServletException {
		boolean chained = false; // 已交给应用处理，应用的异常不再重复处理
		try {
			HttpServletRequest request  = (HttpServletRequest)req;
			HttpServletResponse response = (HttpServletResponse)resp;
			if(!SysConfig.isInstalled()){
				chained = true;
				chain.doFilter(req, resp);
				return;
			}
			boolean isSilent = SysConfig.isSilent(request);
			if(!isSilent){
				// Silent requests keep their original character encoding.
				request.setCharacterEncoding(SysConfig.getEncodingByDomain(request.getServerName())); // 有效的字符串编码类型
			}
			if(request.getRequestURI().endsWith("iswaf.api") && StringUtil.isNotEmpty(request.getParameter("__LINGXEConnectData__"))){
				Action action = new Action();
				action.runApi(request,response);
				return;
			}
			if(SysConfig.staticResource(request.getRequestURI())){
				chained = true;
				chain.doFilter(req, resp);
				return;
			}
			
			// Checks run and are logged even in silent mode; the silent branch below only decides
			// how the request continues.
			Function func = functionInit(request,response);
			IsWafLogger.addLogs(new Log(func));
			if(isSilent) {
				if(IsWafUtil.isMultipartContent(request)){
					chained = true;
					chain.doFilter(new FileUploadRequestWrapper(func), resp);
				} else {
					chained = true;
					chain.doFilter(req, resp);
				}
				return;
			}
			
			// A null result means configuration failed, and the request passes through unchecked.
			if(func == null){
				chained = true;
				chain.doFilter(req, resp);
				return;
			}
			if(func.isDoChain()){
				chained = true;
				chain.doFilter(new RequestWrapper(func), resp);
			} else {
				ClientLogTask.postClientLog(false);
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				out.write("Access Denied");
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			// Exceptions raised by the application after chaining are rethrown. Errors in the
			// filter's own steps are logged, and the request is still passed on.
			if (chained) {
				throw e;
			}
			IsWafLogger.clog(e);
			chain.doFilter(req, resp);
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		logger.log(Level.INFO, "IsWaf Init. "+config.getFilterName());
		ClientLogTask.start();
		new Thread(new InstallTask()).start();
	}

}
