/*
 * Decrypts and dispatches management API calls that arrive in a single request parameter, then
 * writes the chosen handler's ActionResult back to the response. runApi reads the key and the
 * connect key from the system properties and decodes __LINGXEConnectData__ into a JSON map. It
 * checks the connectkey, then picks a handler from the controller and action fields. printf then
 * encodes the result according to its content type. getRequestMap is a standalone helper that
 * turns a query-style string into a map.
 */
package com.ellerel.lingxe.api;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Action {
    public Action() {

    }

    /**
     * Splits on '&' and cuts each part at its first '='. For example, 'a=1&b&c=x=y' gives a→1,
     * b→'' and c→'x=y'. A repeated key keeps its last value.
     */
    public Map<String, Object> getRequestMap(String data) {
        Map<String, Object> request = new ConcurrentHashMap();
        for (String attr : data.split("&")) {
            if (attr.contains("="))
                request.put(attr.substring(0, attr.indexOf("=")), attr.substring(attr.indexOf("=") + 1, attr.length()));
            else
                request.put(attr, "");
        }
        return request;

    }

    //回复
    public void printf(HttpServletRequest request, HttpServletResponse response, ActionResult result, String rkey)
            throws IOException {
        PrintWriter out = response.getWriter();
        int type = result.getResultContentType();
        // The content type picks the body. HTML sends info as is, JSONE sends it as JSON, and
        // every other type, including the JSONECRYPTION that the handlers set, goes through
        // SysConfig.enContent with rkey. The writer is closed after flushing, so nothing more can
        // be written to this response.
        Object resultStr = (type == Constants.SYS_API_RESULT_CONTENT_TYPE_HTML) ? result.getInfo()
                : ((type == Constants.SYS_API_RESULT_CONTENT_TYPE_JSONE) ? new GsonBuilder().disableHtmlEscaping().create().toJson(result.getInfo()) : SysConfig.enContent(result.getInfo(), rkey));
        out.print(resultStr);
        out.flush();
        out.close();
    }

    public void runApi(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Starts as an empty ActionResult, so a request that fails the key or field checks
            // still gets a response from printf below.
            ActionResult result = new ActionResult();
            Properties config = SysConfig.getSysConfigProperties();
            String rkey = config.getProperty("system.rc4_key");
            String iswaf_connect_key = config.getProperty("system.iswaf_connect_key");
            String postData = request.getParameter("__LINGXEConnectData__");
            // The parameter is decrypted with rkey before parsing, and the plain text must be a
            // JSON object because it is read as a string-to-object map.
            postData = SysConfig.deContent(postData, rkey);
            Map<String, Object> mapPostData = new GsonBuilder().disableHtmlEscaping().create().fromJson(postData, new TypeToken<Map<String, Object>>() {
            }.getType());
            // A handler is reached only when connectkey equals the configured
            // system.iswaf_connect_key; otherwise the failure is logged and the empty result is
            // sent.
            if (mapPostData.containsKey("connectkey") && iswaf_connect_key.equals(mapPostData.get("connectkey"))) {
                // Both fields must be present and non-empty. They are then cast to String, so a
                // non-string JSON value fails the cast and ends in the catch below.
                if (mapPostData.containsKey("action") && StringUtil.isNotEmpty(mapPostData.get("action"))
                        && mapPostData.containsKey("controller") && StringUtil.isNotEmpty(mapPostData.get("controller"))) {
                    String action = (String) mapPostData.get("action");
                    String controller = (String) mapPostData.get("controller");

                    if ("Index".equals(controller)) {
                        // Each Index action maps to one handler method; rkey is passed only to the
                        // whitelist handler.
                        result = ("connectStatus".equals(action)) ? AppInfo.info(mapPostData, request)
                                : ("setMode".equals(action)) ? Silent.silent(mapPostData)
                                : ("getDirFile".equals(action)) ? Scan.getFile(mapPostData, request)
                                : ("getFileInfo".equals(action)) ? Scan.getFileContents(mapPostData)
                                : ("whitelist".equals(action)) ? WhiteListOrBlackList.whiteList(mapPostData, rkey)
                                : ("aehotfix".equals(action)) ? VulFix.aeHotFix(mapPostData)
                                : ("delhotfix".equals(action)) ? VulFix.delHotFix(mapPostData)
                                : ("service_set".equals(action)) ? Config.serviceSet(mapPostData)
                                : ("system_config".equals(action)) ? Config.sysConfig(mapPostData)
                                : null;

                    } else if ("Log".equals(controller)) {
                        // Log accepts only error_log and fetch. Any other action keeps the empty
                        // result and is logged.
                        if ("error_log".equals(action))
                            result = ClientLog.errorLog(mapPostData, rkey);
                        else if ("fetch".equals(action))
                            result = ClientLog.clientLog(mapPostData, rkey);
                        else
                            IsWafLogger.clog("api reuqest method error");
                    } else {
                        IsWafLogger.clog("api reuqest controller error");
                    }

                } else {
                    IsWafLogger.clog("api reuqest action error");
                }
            } else {
                IsWafLogger.clog("api reuqest action error");
            }
            // Every path that gets this far reaches printf, including rejected requests. An
            // exception thrown while decoding, parsing or handling skips printf and is only
            // logged.
            printf(request, response, result, rkey);
        } catch (Exception e) {
            IsWafLogger.clog(e);
        }
    }
}
