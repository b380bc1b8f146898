/*
 * Answers the Index connectStatus call with one of four reports, chosen by the posted type field.
 * 'info' returns HTML page content from JspInfo. '1' reports install-path writability, version,
 * server and LAN address. '2' reports JVM memory figures. Any other value probes the configured
 * connect API and gathers host, request and directory details.
 */
package com.ellerel.lingxe.api;

import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.request.JspInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class AppInfo {
  public static ActionResult info(Map<String, Object> mapPostData, HttpServletRequest request) {
      ActionResult result = new ActionResult();
      // Defaults to encrypted JSON; only the 'info' branch switches the type to HTML.
      result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
      Map<String, Object> info = new ConcurrentHashMap();
      try {
          JspInfo ji = new JspInfo();
          if ("info".equals(mapPostData.get("type"))) {
              result.setInfo(ji.getJspInfo(request));
              result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_HTML);
          }else if ("1".equals(mapPostData.get("type"))) {
              info.put("writeable", SysConfig.getInstallPath().canWrite());
              info.put("version", SysConfig.getSystemVersion());
              info.put("server", ji.getServerInfo(request));
              info.put("ip", SysConfig.getLocalHostLANAddress());
              result.setInfo(info);
          } else if ("2".equals(mapPostData.get("type"))) {
              Runtime r = Runtime.getRuntime();
              long freeMemoery = r.freeMemory();
              long totalMemory = r.totalMemory();
              long usedMemory = totalMemory - freeMemoery;
              long maxMemory = r.maxMemory();
              // Memory the JVM can still use is the unallocated headroom plus free heap. For
              // example, max 512 MB, total 200 MB and free 50 MB give 362 MB.
              long useableMemory = maxMemory - totalMemory + freeMemoery;
              info.put("freeMemoery", freeMemoery);
              info.put("totalMemory", totalMemory);
              info.put("usedMemory", usedMemory);
              info.put("maxMemory", maxMemory);
              info.put("useableMemory", useableMemory);
              result.setInfo(info);
          } else {
              info.put("stc", "ok");
              InputStream is = null;
              try {
                  String iswaf_connect_api = SysConfig.getSysConfigProperties().getProperty("system.iswaf_connect_api");
                  HttpURLConnection conn = (HttpURLConnection) new URL(iswaf_connect_api).openConnection();
                  // Fifteen-second connect and read limits bound how long this probe can hold up
                  // the response. A timeout lands in the catch and sets cts to empty.
                  conn.setConnectTimeout(15000);
                  conn.setReadTimeout(15000);
                  is = conn.getInputStream();
                  String r = IOUtils.toString(is);
                  is.close();
                  // cts is 'ok' when the reply body contains 'ok' anywhere, and empty otherwise.
                  info.put("cts", (r.contains("ok")) ? "ok" : "");
              } catch (Exception ex) {
                  info.put("cts", "");
              } finally {
                  if (is != null) {
                      try {
                          is.close();
                      } catch (Exception closeException) {
                      }
                  }
              }

              File f = SysConfig.getIsWafDatabaseDirectory();
              info.put("extension", "");
              // Encodes access like a Unix permission digit: read adds 4 and write adds 2, so a
              // readable, writable directory gives 6.
              info.put("logdirperms", (f.canRead() ? 4 : 0) + (f.canWrite() ? 2 : 0));
              info.put("localHostLANAddress", SysConfig.getLocalHostLANAddress());
              info.put("ip", request.getLocalAddr());
              info.put("servername", request.getServerName());
              info.put("root", SysConfig.getDocumentRoot(request));
              info.put("port", request.getServerPort());
              info.put("version", SysConfig.getSystemVersion());
              info.put("type", "java");
              result.setInfo(info);
          }
      } catch (Exception e) {
          IsWafLogger.clog(e);
          info.put("info", false);
      }
      return result;
  }
  
}
