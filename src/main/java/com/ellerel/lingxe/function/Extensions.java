/*
 * Applies custom rewrite rules from ext.properties. verify reads the comma-separated "ext.list"
 * and calls checkIt for each name, which parses the JSON rule stored under "ext.<name>". When the
 * request's servlet path equals the rule's trigger route, each replace entry rewrites the named
 * parameter in the function's wrapper map. Requests whitelisted for "inject" skip all rules.
 */
package com.ellerel.lingxe.function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ellerel.lingxe.IsWaf;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Extensions extends IsWaf {
	
	
	/**
	 * 按扩展规则替换匹配路由下的请求参数
	 */
	public void checkIt(IsWafFunction func, Properties p, String action){
		
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		// A rule looks like
		// {"trigger":{"route":"/a"},"replace":[{"key":"id","function":"intval"}]}. A rule without
		// trigger or replace throws, which verify logs, and the remaining rules are not applied.
		Map<String, Object> json = gson.fromJson((String) p.get("ext."+action), new TypeToken<Map<String, Object>>(){}.getType());
		Map<String, Object> trigger = (Map<String, Object>)json.get("trigger");
		String route = (String)trigger.get("route");
		
		if(func.getRequest().getServletPath().equals(route)){
			Map<String,String[]> map = SysConfig.getRequestParameterValues(func.getRequest());
			List<Map<String, Object>> replace = (List<Map<String, Object>>)json.get("replace");
			for(Map<String, Object> m : replace){
				List<String> ls = new ArrayList<String>();
				if(map.containsKey(m.get("key"))){
					String function = (String)m.get("function");
					String[] values = map.get(m.get("key"));
					// Each non-numeric value adds one "-1". If all values are numeric the list
					// stays empty and the parameter is left as it is.
					if("intval".equals(function)){
						for (String b : values){
							if(!StringUtil.isNum(b)){
								ls.add("-1");
							}
						}
						
					}else if("str_replace".equals(function)){
						List<String> args = (List<String>)m.get("args");
						if(args.size() > 1){
							for (String b : values){
								// args[0] is a regular expression and args[1] its replacement;
								// entries with fewer than two args change nothing.
								ls.add(b.replaceAll(args.get(0), args.get(1)));
							}	
						}
					}
				}
				if(ls.size() > 0){
					func.getWrapper().put((String)m.get("key"), ls.toArray(new String[ls.size()]));
				}
			}
			return;
		}
		
	}
	
	
	
	@Override
	public void verify(IsWafFunction func) {
		try{
			if(!SysConfig.isWhiteList(func.getRequest(), "inject")){
				
				Properties p = SysConfig.getProperties(new File(SysConfig.getIsWafConfDirectory(),"ext.properties"));
				
				if(p == null || !StringUtil.isNotEmpty(p.get("ext.list"))){
					return;
				}
				String[] id = p.get("ext.list").toString().split(",");
				
				for(String extName : id){
					checkIt(func, p, extName);
				}
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}
}
