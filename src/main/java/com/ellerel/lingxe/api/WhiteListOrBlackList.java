/*
 * Replaces whitelist.txt in the conf directory with the posted whitelist value serialised as JSON,
 * and reports result true after the write. The file is overwritten rather than appended, and an
 * absent whitelist field is written as the JSON literal null.
 */
package com.ellerel.lingxe.api;

import com.google.gson.GsonBuilder;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

public class WhiteListOrBlackList {
	public static ActionResult whiteList(Map<String, Object> mapPostData, String rkey) {
		ActionResult result = new ActionResult();
		result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
		Map<String, Object> info = new ConcurrentHashMap();
		info.put("result", false);
		try {
			FileUtils.writeStringToFile(new File(SysConfig.getIsWafConfDirectory(), "whitelist.txt"),
					new GsonBuilder().disableHtmlEscaping().create().toJson(mapPostData.get("whitelist")), "UTF-8");
			info.put("result", true);
		} catch (IOException e) {
			IsWafLogger.clog(e);
		}
		result.setInfo(info);
		return result;
	}

}
