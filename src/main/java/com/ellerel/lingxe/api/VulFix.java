/*
 * Adds or removes hot-fix entries in ext.properties in the conf directory. aeHotFix adds the id to
 * ext.list through IsWafUtil.changList with flag 1 and stores the whole posted map as JSON under
 * ext.<id>. delHotFix calls changList with flag 0 and leaves any ext.<id> entry in place. Both
 * report result true once the file is saved.
 */
package com.ellerel.lingxe.api;

import com.google.gson.GsonBuilder;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.IsWafUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class VulFix {
	public static ActionResult aeHotFix(Map<String, Object> mapPostData) {
        ActionResult result = new ActionResult();
        result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
        Map<String, Object> info = new ConcurrentHashMap();
        info.put("result", false);
        try {
            String id = (String) mapPostData.get("id");
            File config = new File(SysConfig.getIsWafConfDirectory(), "ext.properties");
            Properties p = SysConfig.getProperties(config);
            p.setProperty("ext.list", IsWafUtil.changList(p.getProperty("ext.list"), id, 1));
            // The stored JSON holds every posted field, including envelope keys such as
            // connectkey, action and controller.
            p.setProperty("ext." + id, new GsonBuilder().disableHtmlEscaping().create().toJson(mapPostData));
            SysConfig.setProperties(p, config);
            info.put("result", true);
        } catch (Exception e) {
            IsWafLogger.clog(e);
        }
        result.setInfo(info);
        return result;
    }

    public static ActionResult delHotFix(Map<String, Object> mapPostData) {
        ActionResult result = new ActionResult();
        result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
        Map<String, Object> info = new ConcurrentHashMap();
        info.put("result", false);
        try {
            String id = (String) mapPostData.get("id");
            File config = new File(SysConfig.getIsWafConfDirectory(), "ext.properties");
            Properties p = SysConfig.getProperties(config);
            p.setProperty("ext.list", IsWafUtil.changList(p.getProperty("ext.list"), id, 0));
            SysConfig.setProperties(p, config);
            info.put("result", true);
        } catch (Exception e) {
            IsWafLogger.clog(e);
        }
        result.setInfo(info);
        return result;
    }

}
