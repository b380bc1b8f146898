/*
 * Writes the WAF's own logs. clog appends error text to iswaf.log and echoes it to the iswaf JUL
 * logger. addLogs turns each request Log into one record in an access-log file in the SysConfig
 * database directory. getCurrentLogFile chooses that file by age and a 200000-byte limit, for both
 * addLogs and TransferClientLog's uploader.
 */
package com.ellerel.lingxe.log;

import com.ellerel.lingxe.Log;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;

public class IsWafLogger {

	private static final Logger logger = Logger.getLogger("iswaf");

	/**
	 * An Exception is first turned into its full stack trace. Any failure while writing is caught
	 * and only reported to the JUL logger.
	 */
	public static void clog(Object obj) {
		try {
			if (obj instanceof Exception) {
				StringWriter sw = new StringWriter();
				((Exception) obj).printStackTrace(new PrintWriter(sw, true));
				obj = sw.toString();
			}
			File logFile = new File(SysConfig.getIsWafDatabaseDirectory(), "iswaf.log");
			FileWriter fileWriter = new FileWriter(logFile, true);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + obj + "\n");
			bufferedWriter.flush();
			fileWriter.close();
			bufferedWriter.close();
			logger.log(Level.INFO, "ERROR:" + obj.getClass().getName() + "[" + obj.toString() + "]");
		} catch (Exception e) {
			logger.info(e.toString());
		}
	}

	/**
	 * Renames file to tmp-<name> in dir only if the source exists and that tmp file does not;
	 * otherwise it logs which condition failed. The source is deleted afterwards either way, and
	 * the tmp- File is returned even when no rename happened.
	 */
	public static synchronized File toTmpFile(File file, File dir) throws IOException {
		File tmpFile = new File(dir, "tmp-" + file.getName());
		if (file.exists() && !tmpFile.exists()) {
			file.renameTo(tmpFile);
		} else {
			logger.info(
					!file.exists() ? ("日志文件:" + file.toString() + ",不存在.") : ("临时文件:" + tmpFile + "已存在."));
		}
		file.delete();
		return tmpFile;
	}

	public static synchronized File getCurrentLogFile() {
		return getCurrentLogFile(false);
	}

	// Returns the oldest access log still below the size limit, otherwise a new file name
	public static synchronized File getCurrentLogFile(boolean clog) {
		File dir = SysConfig.getIsWafDatabaseDirectory(), files[] = dir.listFiles();
		File logFile = new File(dir, "access-log-" + (StringUtil.getUUID()) + ".txt");
		List<File> logFiles = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			// A file counts only if exactly 32 word characters sit between the access-log- prefix
			// and the txt ending.
			if (files[i].isFile() && Pattern.compile("^access-log-\\w{32}.txt$").matcher(files[i].getName()).find()) {
				logFiles.add(files[i]);
			}
		}
		if (logFiles.size() > 0) {
			files = logFiles.toArray(new File[logFiles.size()]);
			// Sorts by ascending lastModified. The comparator returns the sign of the long
			// difference because the difference itself may not fit an int.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					long diff = f1.lastModified() - f2.lastModified();
					if (diff > 0)
						return 1;
					else if (diff == 0)
						return 0;
					else
						return -1;
				}

				@Override
				public boolean equals(Object obj) {
					return true;
				}

				@Override
				public int hashCode() {
					return 7;
				}
			});
			for (int i = 0; i < files.length; i++) {
				if (files[i].length() < 200000) {
					return files[i];
				}
			}
			// Reached when every file is at least 200000 bytes. With A (oldest, 250000) and B
			// (210000), the uploader (clog false) gets A, while addLogs (clog true) gets the
			// unused new name and starts a fresh file.
			return (files.length > 0 && !clog) ? files[0] : logFile;
		}
		return logFile;
	}

	@SuppressWarnings("unchecked")
	public static String getRequestHash(HttpServletRequest request, String attackType) {
		Enumeration<String> names = request.getParameterNames();
		StringBuilder sb = new StringBuilder();
		while (names.hasMoreElements()) {
			sb.append(names.nextElement());
		}
		return DigestUtils
				.md5Hex(request.getRemoteAddr() + request.getRequestURI() + (sb) + attackType + new SimpleDateFormat("yyyy-MM-dd HH").format(new Date()));
	}

	public static synchronized void addLogs(Log log) {
		try {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			String rc4Key = SysConfig.getSysConfigProperties().getProperty("system.rc4_key");
			File logFile = getCurrentLogFile(true);
			map.put("time", Math.round(new Date().getTime() / 1000));
			map.put("timezone", TimeZone.getDefault().getID());
			map.put("domain", log.getDomain());
			map.put("context_path", log.getContextPath());
			map.put("port", log.getRequest().getServerPort());
			map.put("remoteip", log.getRemoteIp());
			map.put("serverip", log.getRequest().getLocalAddr());
			map.put("document_root", log.getDocumentRoot());
			map.put("script_filename", log.getScriptFileName());
			map.put("request_method", log.getRequestMethod());
			map.put("request_uri", log.getRequestUri());
			map.put("query_string", log.getQueryString());
			map.put("param", log.getParam());
			map.put("webserver_name", log.getWebServerName());
			map.put("header", log.getHeader());
			map.put("files", log.getFiles());
			map.put("isAttack", !log.getAttackMap().isEmpty());
			map.put("attack", log.getAttackMap());
			FileWriter fileWriter = new FileWriter(logFile, true);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			// SysConfig.enContent gets the map and the rc4_key property. Every match of the
			// StringUtil.getSeparator() regex is then stripped, because TransferClientLog splits
			// the file on it and a stray one would cut a record in two.
			bufferedWriter.write(SysConfig.enContent(map, rc4Key).replaceAll(StringUtil.getSeparator(), ""));
			bufferedWriter.newLine();
			bufferedWriter.flush();
			fileWriter.close();
			bufferedWriter.close();
		} catch (IOException e) {
			IsWafLogger.clog(e);
		}
	}

}
