/*
 * Blocks requests whose URI matches the function.servers.not_allow_access_url pattern unless the
 * request is whitelisted for "servers". A match is recorded as a "servers" attack and stops the
 * chain under the deny action.
 */
package com.ellerel.lingxe.function;

import com.ellerel.lingxe.IsWaf;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 增加对特定的web容器文件的访问限制
 */
public class WebServer extends IsWaf {

	@Override
	public void verify(IsWafFunction func) {
		try {
			Map<String, String[]> attackParameters = new ConcurrentHashMap<String, String[]>();
			if (!SysConfig.isWhiteList(func.getRequest(), "servers")) {
				String servers = func.getProperties().getProperty("function.servers.not_allow_access_url").trim();
				String requestURI = func.getRequest().getRequestURI().replaceAll("\\\\", "/").replaceAll("/+", "/");
				if (Pattern.compile(servers, Pattern.CASE_INSENSITIVE).matcher(requestURI).find()) {
					// The original, unnormalised URI is kept as evidence.
					attackParameters.put("", new String[] { func.getRequest().getRequestURI() });
					func.addAttack("servers", attackParameters);
					if (Constants.SYS_CONFIG_REQUEST_DENY.equals(func.getAction())) {
						func.setDoChain(false);
					}
				}
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}

}
