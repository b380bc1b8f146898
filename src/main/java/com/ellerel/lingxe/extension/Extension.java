/*
 * Loads optional plug-ins named in extension.properties. ext() reads the comma-separated "ext"
 * list and passes each name's jar path, class name and method name to addExtensionJar, which loads
 * the class from that jar and invokes the method by reflection. Failures are logged rather than
 * thrown.
 */
package com.ellerel.lingxe.extension;

import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Properties;

public class Extension {
	
	/**
	 * 获取扩展配置
	 * @return
	 */
	public Properties getSysConfigProperties(){
		// If the file is missing or unreadable, the error is logged and an empty or partly loaded
		// Properties is returned, so callers never get null.
		Properties p = new Properties();
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(new File(SysConfig.getIsWafExtDirectory(),"extension.properties"));
	    	p.load(fis);
		} catch (Exception e) {
			IsWafLogger.clog(e);
		} finally {
			if(fis!=null)
				try {
					fis.close();
				} catch (IOException e) {
					IsWafLogger.clog(e);
				}
		}
		return p;
	}
	
	/**
	 * jar加载而且执行
	 * @param jarPath jar路径
	 * @param classPath 内容类路径
	 * @param method 方法名字
	 * @param obj 参数
	 */
	public void addExtensionJar(String jarPath,String classPath,String method,Object[]obj){
		try {
			URL url = new File(jarPath).toURI().toURL();
			URLClassLoader ucl = new URLClassLoader(new URL[]{url});
			Class<?> c = Class.forName(classPath,true,ucl);
			Object o = c.newInstance();
			Class<?>[] types = new Class<?>[obj.length];
			for (int i = 0; i < obj.length; i++) {
				// The method is matched on the exact runtime classes of the arguments, so a String
				// argument matches only a String parameter, not an Object one.
				types[i] = obj[i].getClass();
			}
			Method m = c.getDeclaredMethod(method, types);
			m.setAccessible(true);
			m.invoke(o, obj);
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}
	
	/**
	 * 执行所有的扩展
	 */
	public void ext(){
		Properties p = getSysConfigProperties();
		if(p.getProperty("ext") == null)
			return;
		String[] ext = p.getProperty("ext").split(",");
		for(String s : ext){				
			// The single argument is the extension name followed by "[.]"; for example, extension
			// "audit" receives "audit[.]".
			Object[] obj = { s + Arrays.toString(".".split(",")) };
			addExtensionJar(p.getProperty(s+".jarfile"), p.getProperty(s+".classpath"), p.getProperty(s+".method"), obj);
		}
	}
	
}
