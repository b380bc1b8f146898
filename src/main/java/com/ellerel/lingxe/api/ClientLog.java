/*
 * Serves the Log controller. clientLog returns the entries of the current log file, and errorLog
 * returns the whole iswaf.log from the database directory. Both reply with encrypted JSON, and
 * after an exception they log it and leave info unset.
 */
package com.ellerel.lingxe.api;

import com.google.gson.GsonBuilder;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.StringUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

public class ClientLog {
	
	public static ActionResult clientLog(Map<String, Object> mapPostData,String rkey) {
        ActionResult result = new ActionResult();
        result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
        Map<String, Object> info = new ConcurrentHashMap<String, Object>();
        info.put("type", "java");
        try {
            File file = IsWafLogger.getCurrentLogFile();
            if (file.exists()) {
                File dir = SysConfig.getIsWafDatabaseDirectory();
                // Works on the file returned by IsWafLogger.toTmpFile in the database directory,
                // and deletes that file once it has been read.
                File tmpFile = IsWafLogger.toTmpFile(file, dir);
                String fileContent = FileUtils.readFileToString(tmpFile, "UTF-8");
                // Entries are split on StringUtil.getSeparator(), and data holds them as a JSON
                // array string rather than a nested array.
                String[] logs = fileContent.split(StringUtil.getSeparator());
                tmpFile.delete();
                info.put("data", new GsonBuilder().disableHtmlEscaping().create().toJson(logs));
            } else {
                // A missing log file gives an empty data string rather than an empty array.
                info.put("data", "");
            }
            result.setInfo(info);
        } catch (Exception e) {
        	IsWafLogger.clog(e);
        }
        return result;
    }
	
	public static ActionResult errorLog(Map<String, Object> mapPostData,String rkey) {
        ActionResult result = new ActionResult();
        result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
        Map<String, Object> info = new ConcurrentHashMap();
        try {
            File file = new File(SysConfig.getIsWafDatabaseDirectory(), "iswaf.log");
            if (file.exists()) {
                info.put("error_log", FileUtils.readFileToString(file, "UTF-8"));
            } else {
                info.put("error_log", "");
            }
            result.setInfo(info);
        } catch (Exception e) {
            IsWafLogger.clog(e);
        }
        return result;
    }
	
	
	
}
