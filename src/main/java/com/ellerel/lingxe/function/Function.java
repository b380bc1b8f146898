/*
 * Dispatch target for IsWafFilter.functionInit. Each method receives the function object itself
 * and runs one check class's verify on it, and that check records attacks and rewritten values on
 * the object. A check is enabled by listing its name in "function.open".
 */
package com.ellerel.lingxe.function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Function extends IsWafFunction {

	public Function() {
		super();
	}
	
	public Function(HttpServletRequest request,HttpServletResponse response) {
		super(request,response);
	}
	
	public void upload(IsWafFunction func){
		new Upload().verify(func);
	}
	
	public void inject(IsWafFunction func){
		new SqlInject().verify(func);
	}
	
	public void xss(IsWafFunction func){
		new Xss().verify(func);
	}
	
	public void servers(IsWafFunction func){
		new WebServer().verify(func);
	}
	
	public void webshell(IsWafFunction func){
		new WebShell().verify(func);
	}
	
	public void struts(IsWafFunction func){
		new Struts().verify(func);
	}
	
	public void fileMode(IsWafFunction func){
		new FileMode().verify(func);
	}
	/**
	 * 扩展规则
	 * @param func
	 */
	public void extensions(IsWafFunction func){
		new Extensions().verify(func);
	}
	

}
