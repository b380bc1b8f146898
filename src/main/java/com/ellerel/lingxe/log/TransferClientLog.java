/*
 * Uploads the current access log to the configured log API and removes it locally once the server
 * confirms. The file is first copied to a tmp- file and deleted. On refusal or error, that copy is
 * renamed into a fresh access-log file for a later attempt. In API mode the upload repeats while
 * the current file is nearly full.
 */
package com.ellerel.lingxe.log;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.request.HttpRequestUtil;
import com.ellerel.lingxe.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class TransferClientLog extends Thread {

	private static final Logger logger = Logger.getLogger("iswaf");

	protected boolean isApi;

	public TransferClientLog(boolean isApi) {
		this.isApi = isApi;
	}

	public void postClientLog() {
		try {
			File dir = SysConfig.getIsWafDatabaseDirectory();
			File timeFile = new File(dir, "time-access");
			// Throttles scheduled runs. The marker file's modification minute is compared with
			// now, and a match means a run already happened this minute. A stale marker is deleted
			// and the upload goes ahead; a missing marker is written with the current minute.
			if (!isApi) {
				String ntime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
				if (timeFile.exists()) {
					String ftime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(timeFile.lastModified());
					if (ftime.equals(ntime)) {
						return;
					}
					timeFile.delete();
				} else {
					FileUtils.writeStringToFile(timeFile, ntime);
				}
			}
			Properties properties = SysConfig.getSysConfigProperties();
			String logApi = properties.getProperty("system.iswaf_log_api");
			String connectKey = properties.getProperty("system.iswaf_connect_key");
			File file = IsWafLogger.getCurrentLogFile();
			if (!file.exists()) {
				return;
			}
			File tmpFile = new File(dir, "tmp-" + file.getName());
			if (!tmpFile.exists()) {
				FileUtils.copyFile(file, tmpFile);
			}
			file.delete();
			// Produces one element per record, split on the same separator that addLogs strips
			// from record bodies. The array is sent to the server as one JSON string.
			String[] logs = FileUtils.readFileToString(tmpFile, "UTF-8").split(StringUtil.getSeparator());
			Map<String, String> map = new ConcurrentHashMap<String, String>();
			map.put("connectkey", connectKey);
			map.put("type", "java");
			map.put("__LXLOGUploadCode__", new GsonBuilder().disableHtmlEscaping().create().toJson(logs));
			try {
				String result = HttpRequestUtil.postRequest(logApi, map, 30000);
				String rc4Key = properties.getProperty("system.rc4_key");
				String content = SysConfig.deContent(result, rc4Key);
				Map<String, Object> json = new GsonBuilder().disableHtmlEscaping().create().fromJson(content,
						new TypeToken<Map<String, Object>>() {
						}.getType());
				// A missing or non-boolean status throws here and lands in the catch below, which
				// keeps the data just as a refusal does.
				if ((boolean) json.get("status")) {
					tmpFile.delete();
					logger.log(Level.INFO, "IsWaf 客户端日志回传成功.");
				} else {
					File destFile = new File(dir, "access-log-" + (StringUtil.getUUID()) + ".txt");
					tmpFile.renameTo(destFile);
					logger.log(Level.INFO, "IsWaf 客户端日志回传失败.");
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "自动上传客户端日志异常:" + e.toString());
				File destFile = new File(dir, "access-log-" + (StringUtil.getUUID()) + ".txt");
				tmpFile.renameTo(destFile);
				return;
			}
			// 199000 is just under getCurrentLogFile's 200000 limit, so an API call keeps
			// uploading while the current file is nearly full.
			if (isApi) {
				File currentFile = IsWafLogger.getCurrentLogFile();
				if (currentFile.exists() && currentFile.length() > 199000) {
					this.postClientLog();
				}
			}
		} catch (Exception e) {
			IsWafLogger.clog(e);
		}
	}

	@Override
	public void run() {
		postClientLog();
	}

}
