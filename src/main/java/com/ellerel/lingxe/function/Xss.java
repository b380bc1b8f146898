/*
 * Detects cross-site scripting in request parameters by running every value through XssFilter and
 * treating any value the filter changes as an attack. Header checking is then handed to
 * RequestHeader. Flagged values are recorded under "xss" and written to the shared wrapper only
 * when the action is the replace action. Any exception is logged and swallowed, so a failing check
 * never stops the request.
 */
package com.ellerel.lingxe.function;

import com.ellerel.lingxe.IsWaf;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 跨站脚本检测
 */
public class Xss extends IsWaf {

	@Override
	public void verify(IsWafFunction func) {
		try {
			Map<String, String[]> attackParameters = new ConcurrentHashMap<String, String[]>(); // 攻击参数名称和参数值

			if (!SysConfig.isWhiteList(func.getRequest(), Constants.SYS_FUNCTION_XSS)) {
				Map<String, String[]> map = SysConfig.getRequestParameterValues(func.getRequest());
				for (String s : map.keySet()) {
					// Prefers a replacement an earlier module left in the wrapper, so the filter
					// works on that output rather than on the raw value.
					String[] values = func.getWrapper().get(s) != null ? func.getWrapper().get(s) : map.get(s);
					String[] filtered = new String[values.length];
					List<String> kList = new ArrayList<String>();
					for (int i = 0; i < values.length; i++) {
						filtered[i] = new XssFilter().filter(values[i]);
						if (!values[i].equals(filtered[i])) { // 过滤后内容改变即为跨站脚本
							kList.add(values[i]);
						}
					}
					// Only parameters with at least one changed value are recorded, and the
					// recorded array holds the original values. The filtered array keeps every
					// value, changed or not, so a replacement has the same length as the input.
					if (kList.size() > 0) {
						attackParameters.put(s, kList.toArray(new String[kList.size()]));
						if (Constants.SYS_CONFIG_REQUEST_REPLACE.equals(func.getAction())) {
							func.getWrapper().put(s, filtered);
						}
					}
				}
			}

			// Runs even on a path whitelisted for this module, because the whitelist check guards
			// only the parameter loop.
			new RequestHeader().checkHeaders(func);

			// A clean request leaves no xss key at all rather than an empty entry.
			if (!attackParameters.isEmpty()) {
				func.addAttack("xss", attackParameters);
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}

}
