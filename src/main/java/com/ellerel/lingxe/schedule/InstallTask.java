/*
 * Registers the client with the connect server unless config already marks it installed with both
 * keys present. install posts from_type to the regByInstall API and parses the JSON reply into a
 * map. When the reply has non-empty rc4Key and connectKey, it stores both with installed=1 through
 * SysConfig. Any other outcome waits ten seconds and calls install again on the same thread, until
 * it succeeds or the thread is interrupted.
 */
package com.ellerel.lingxe.schedule;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.request.HttpRequestUtil;
import com.ellerel.lingxe.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * 客户端安装线程
 * 
 *         注意：1.通过 SysConfig.isInstalled()判断是否已安装。
 *         2.已安装不会再次发起配置请求
 *         3.若配置失败会间隔10秒发起重新配置，直到配置成功后停止
 */
public class InstallTask extends Thread{
	
	private final static Logger logger = Logger.getLogger("iswaf");
	
	@Override
	public void run() {
		install();
	}
	
	public void install() {
		boolean isInstalled =  SysConfig.isInstalled();
		Properties config = SysConfig.getSysConfigProperties();
		// All three checks must pass to skip registration, so an installed flag without either key
		// still registers again.
		if(isInstalled&&!StringUtil.isEmpty(config.get("system.rc4_key"))&&!StringUtil.isEmpty(config.get("system.iswaf_connect_key"))) {
			return;
		}
		
		try {
			Map<String,String> post_data = new HashMap<>();
			post_data.put("fromtype", config.getProperty("from_type"));
			String connectApi = config.getProperty("system.iswaf_connect_api")+"?s=Api-Index-regByInstall";
			
			//发起注册请求
			String result = HttpRequestUtil.postRequest(connectApi, post_data, 15000);
			// An empty reply, or one missing either key, is not logged and falls through to the
			// retry.
			if(StringUtil.isNotEmpty(result)) {
				try {
					Gson gson =new GsonBuilder().disableHtmlEscaping().create();
					Map<String,Object> map = gson.fromJson(result,new TypeToken<Map<String,Object>>(){}.getType());
					if(map.containsKey("rc4Key")&&StringUtil.isNotEmpty(map.get("rc4Key"))&&map.containsKey("connectKey")&&StringUtil.isNotEmpty(map.get("connectKey"))) {
						
						// The casts expect both values to be JSON strings, because Gson decodes
						// JSON numbers in an Object map as Double.
						config.setProperty("system.rc4_key", (String)map.get("rc4Key"));
						config.setProperty("system.iswaf_connect_key", (String)map.get("connectKey"));
						config.setProperty("installed", "1");
						SysConfig.setSysConfigProperties(config);
						logger.info("IsWaf客户端配置成功.");
						return;
					}
				}catch (JsonSyntaxException e) {
					IsWafLogger.clog("IsWaf安装异常,无法解析服务器响应数据."+e.toString());
				}
			}
		} catch (Exception e) {
			IsWafLogger.clog("IsWaf安装异常,无法连接服务器或服务器连接超时."+e.toString());
		}
		try {
			Thread.sleep(10000);
			// An interrupt during the wait ends retrying without any log.
			install();
		} catch (InterruptedException e) {}
	}
}
