/*
 * Records a per-server mode in silent.properties under the key servername-port, for example
 * web1-8080. It stores 'on' only when mode is 'on' and 'off' for anything else. A request without
 * both servername and port changes nothing and reports result false.
 */
package com.ellerel.lingxe.api;

import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Silent {
  public static ActionResult silent(Map<String, Object> mapPostData) {
      ActionResult result = new ActionResult();
      result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
      Map<String, Object> info = new ConcurrentHashMap<String, Object>();
      info.put("result", false);
      try {
          Properties silentProperties = SysConfig.getSilentProperties();
          if (mapPostData.containsKey("servername") && mapPostData.containsKey("port")) {
              silentProperties.setProperty(mapPostData.get("servername") + "-" + mapPostData.get("port"),
              		("on".equals(mapPostData.get("mode"))) ? "on" : "off");
              SysConfig.setProperties(silentProperties,
                      new File(SysConfig.getIsWafConfDirectory(), "silent.properties"));
              info.put("result", true);
          }
      } catch (Exception e) {
    	  IsWafLogger.clog(e);
      }
      result.setInfo(info);
      return result;
  }
}
