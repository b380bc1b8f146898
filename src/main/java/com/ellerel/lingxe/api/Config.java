/*
 * Writes management changes into the system properties and saves them through
 * SysConfig.setSysConfigProperties. serviceSet toggles entries of the function.open list, and
 * sysConfig sets one arbitrary key. Both report result true only when the save completes without
 * an exception.
 */
package com.ellerel.lingxe.api;

import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.IsWafUtil;
import com.ellerel.lingxe.util.StringUtil;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Config {
    public static ActionResult serviceSet(Map<String, Object> mapPostData) {
        ActionResult result = new ActionResult();
        Map<String, Object> info = new ConcurrentHashMap();
        result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
        info.put("result", false);
        try {
            Properties config = SysConfig.getSysConfigProperties();
            // Every posted key, including the envelope's connectkey, action and controller, is
            // passed to IsWafUtil.changFunctionList. A value of 'on' maps to 1 and any other value
            // to 0. Each call reads function.open as the previous call left it.
            for (String conf : mapPostData.keySet()) {
                config.setProperty("function.open", IsWafUtil.changFunctionList(config.getProperty("function.open"), config.getProperty("function"), conf, "on".equals(mapPostData.get(conf)) ? 1 : 0));
            }
            SysConfig.setSysConfigProperties(config);
            info.put("result", true);
        } catch (Exception e) {
            IsWafLogger.clog(e);
        }
        result.setInfo(info);
        return result;
    }


    public static ActionResult sysConfig(Map<String, Object> mapPostData) {
        ActionResult result = new ActionResult();
        Map<String, Object> info = new ConcurrentHashMap();
        result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
        info.put("result", false);
        // Without a non-empty key nothing is written and result stays false; an empty or missing
        // value stores the empty string.
        if (StringUtil.isNotEmpty(mapPostData.get("key")) ) {
            try {
                Properties config = SysConfig.getSysConfigProperties();
                config.setProperty((String) mapPostData.get("key"), StringUtil.isNotEmpty(mapPostData.get("value")) ? (String) mapPostData.get("value") : "");
                SysConfig.setSysConfigProperties(config);
                info.put("result", true);
            } catch (Exception e) {
                IsWafLogger.clog(e);
            }
        }
        result.setInfo(info);
        return result;
    }
}
