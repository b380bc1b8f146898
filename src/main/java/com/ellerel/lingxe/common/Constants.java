/*
 * Holds shared string and int codes for configuration sections, request actions, protection
 * modules, log kinds, API response content types, list names and scan progress. The class has only
 * static final fields, so callers compare stored values against these constants rather than
 * creating instances.
 */
package com.ellerel.lingxe.common;

/**
 * 常量
 */
public class Constants {
	//系统配置
	public static final String SYS_CONFIG_FUNCTION = "function";
	public static final String SYS_STATUS_SUCCESS = "1";
	public static final String SYS_STATUS_FAILED = "0";
	
	/**
	 * This code and SYS_CONFIG_SILENT are both "0", as is SYS_STATUS_FAILED, so a stored "0" means
	 * different things depending on the key it was read under.
	 */
	public static final String SYS_CONFIG_DENIER = "0";
	public static final String SYS_CONFIG_SILENT = "0";
	
	//域名 silentType
	public static final String SYS_CONFIG_DOMAIN_SILENT_TYPE_ON = "on";
	public static final String SYS_CONFIG_DOMAIN_SILENT_TYPE_OFF = "off";
	
	//请求
	public static final String SYS_CONFIG_REQUEST_DENY = "1";
	public static final String SYS_CONFIG_REQUEST_REPLACE = "2";
	public static final String SYS_CONFIG_REQUEST_SILENT = "3";
	
	//系统安全防护
	public static final String SYS_CONFIG_SYSTEM = "system";
    public static final String SYS_CONFIG_STATUS_CLOSE = "0";
    public static final String SYS_CONFIG_STATUS_OPEN = "1";
	
	//功能模块
	public static final String SYS_FUNCTION_SQLINJECT = "inject";
	public static final String SYS_FUNCTION_XSS="xssclean";
	public static final String SYS_FUNCTION_FILEMODE="filemode";
	public static final String SYS_FUNCTION_UPLOAD="upload";
	public static final String SYS_FUNCTION_WEB_SERVERS="servers";
	public static final String SYS_FUNCTION_WEBSHELL = "webshell";
	public static final String SYS_FUNCTION_STRUTS_RULES = "struts";
	public static final String SYS_FUNCTION_EXT_RULES = "extrules";
	
	public static final String SYS_LOG_TYPE_ENTRY_SCRIPT = "entry";
	/**
	 * The int log kinds 1 and 2 carry the same numbers as the string codes
	 * SYS_API_CLIENT_LOG_ENTRY_SCRIPT and SYS_API_CLIENT_LOG_ATTACK_LOG, so Integer.parseInt of
	 * one yields the other.
	 */
	public static final int SYS_LOG_TYPE_ENTRY_SCRIPT_INT = 1;
	public static final int SYS_LOG_TYPE_ATTACK_SCRIPT_INT = 2;
	

	public static final int SYS_API_RESULT_CONTENT_TYPE_HTML = 1;
	public static final int SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION = 2;
	public static final int SYS_API_RESULT_CONTENT_TYPE_JSONE = 3;

	//种类：进站脚本1 攻击日志2
	public static final String SYS_API_CLIENT_LOG_ENTRY_SCRIPT = "1";
	public static final String SYS_API_CLIENT_LOG_ATTACK_LOG = "2";
	
	//黑白名单
	public static final String SYS_BLACK_LIST = "blacklist";
	public static final String SYS_WHITE_LIST = "whitelist";

	/**
	 * Scan progress codes rise from 0 to 2 in the order start, running, finished.
	 */
	public static final int SYS_API_SCAN_START = 0;
	public static final int SYS_API_SCAN_STARTING = 1;
	public static final int SYS_API_SCAN_FINISH = 2;
}
