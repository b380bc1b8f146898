/*
 * Serves directory listing and file reading for the Index controller. getFile runs a two-call
 * protocol around tmp.log and lock.lck in the log temp directory: the first call scans and stores
 * the listing, and the next call returns it and deletes both files. getFileContents reads one file
 * and inlines its JSP include directives through getIncludeFile, which recurses into included
 * files.
 */
package com.ellerel.lingxe.api;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ellerel.lingxe.common.DirectoryScan;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.MD5FileUtil;
import com.ellerel.lingxe.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class Scan {
	
	public static boolean hasIncludeFile(String content) {
		// Matches only the opening of an include directive up to %> and does not require a file
		// attribute. It is a cheap pre-check before the stricter pattern in getIncludeFile.
		Pattern r = Pattern.compile("<%@\\s+?include(.*?)(?=%>)", Pattern.DOTALL);
		Matcher m = r.matcher(content);
		return m.find();
	}

	public static String getIncludeFile(File filename, String fileContents, List<String> path) throws IOException {
		if (hasIncludeFile(fileContents)) {
			try {
				// Group 2 captures the path between quotes, and either quote kind is accepted on
				// each side. For example, <%@ include file="head.jsp" %> gives head.jsp.
				String reg = "<%@\\s+?include\\s+?file\\s*?=\\s*?('|\")(.*?)('|\")\\s*?%>";

				Pattern r = Pattern.compile(reg, Pattern.DOTALL);

				Matcher m = r.matcher(fileContents);

				List<Map<String, String>> ls = new ArrayList();
				while (m.find()) {
					Map<String, String> map = new ConcurrentHashMap();
					map.put("group", m.group());
					map.put("path", m.group(2).trim());
					ls.add(map);
				}

				for (Map<String, String> s : ls) {
					// Paths resolve against the including file's directory and are canonicalised;
					// a missing or unreadable target leaves its directive in the text.
					File f = new File(filename.getParentFile(), s.get("path")).getCanonicalFile();
					if ((f.exists()) && (f.canRead())) {
						String inf = FileUtils.readFileToString(f, "UTF-8");
						fileContents = fileContents.replace(s.get("group"), inf);
						// Recursion happens only the first time a canonical path is seen. The path
						// list is shared across the recursive calls, so an include cycle stops.
						if ((hasIncludeFile(inf)) && (!path.contains(f.toString()))) {
							path.add(f.toString());
							fileContents = getIncludeFile(f, fileContents.replace(s.get("group"), inf),
									path);
						}
					}
				}
				return fileContents;
			} catch (Exception e) {
			}
		}
		// After an exception, the contents as expanded so far are returned.
		return fileContents;
	}
	
	
	/**
	 * synchronized stops concurrent calls in this JVM from interleaving the lock-file checks.
	 */
	public static synchronized ActionResult getFile(Map<String, Object> mapPostData,HttpServletRequest request) {
		ActionResult result = new ActionResult();
		result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
		Map<String, Object> map = new ConcurrentHashMap();
		File tmp = new File(SysConfig.getLogTmpDirectory(), "tmp.log");
		File lock = new File(SysConfig.getLogTmpDirectory(), "lock.lck");
		try {
			// On the first call neither file exists. lock.lck is created, the tree under the
			// posted dir or the document root is scanned, the listing is written to tmp.log, and
			// the lock content is set to '1'. This call returns no info.
			if ((!tmp.exists()) && (!lock.exists())) {
				FileUtils.touch(lock);
				Map<String, Object> scanResult = new ConcurrentHashMap();

				List<String> m = new ArrayList();
				List<String> dirList = new ArrayList();

				File dir = new File(
						mapPostData.containsKey("dir") ? (String) mapPostData.get("dir") : SysConfig.getDocumentRoot(request));
				DirectoryScan.getFile(m, dir, dirList);
				scanResult.put("files", m);
				scanResult.put("dirs", dirList);
				FileUtils.writeStringToFile(tmp,
						new GsonBuilder().disableHtmlEscaping().create().toJson(scanResult), "UTF-8", true);
				FileUtils.writeStringToFile(lock, "1");
			} else if ("1".equals(FileUtils.readFileToString(lock))) {
				String str = FileUtils.readFileToString(tmp, "UTF-8");
				Map<String, Object> scanResult = new GsonBuilder().disableHtmlEscaping().create().fromJson(str,
						new TypeToken<Map<String, Object>>() {
						}.getType());
				List<Map<String, String>> fs = new ArrayList();
				List<String> dirList = new ArrayList();
				if (scanResult.containsKey("files")) {
					fs = (List) scanResult.get("files");
				}
				if (scanResult.containsKey("dirs")) {
					dirList = (List) scanResult.get("dirs");
				}
				map.put("file", fs);
				map.put("dir", dirList);
				map.put("dircount", dirList.size());
				map.put("filecount", fs.size());
				map.put("status", Constants.SYS_API_SCAN_FINISH);
				tmp.delete();
				lock.delete();
				result.setInfo(map);
			}
		} catch (IOException e) {
			tmp.delete(); // 未完成的扫描不留下锁，下次重新扫描
			lock.delete();
			IsWafLogger.clog(e);
		} catch (JsonSyntaxException e) {
			IsWafLogger.clog(e);
		}
		return result;
	}
	
	public static ActionResult getFileContents(Map<String, Object> mapPostData) {
		ActionResult result = new ActionResult();
        try {
            result.setResultContentType(Constants.SYS_API_RESULT_CONTENT_TYPE_JSONECRYPTION);
            Map<String, Object> map = new ConcurrentHashMap();
            // A missing file leaves info as an empty map. filemtime, perms (read 4 plus write 2)
            // and md5 describe the file on disk, not the expanded content.
            File f = new File((String) mapPostData.get("filename"));
            if (f.exists()) {
                List<String> path = new ArrayList();
                String content = StringUtil.ascii2native(FileUtils.readFileToString(f, "UTF-8"));
                map.put("content", getIncludeFile(f, content, path));
                map.put("filemtime", f.lastModified());
                map.put("perms", (f.canRead() ? 4 : 0) + (f.canWrite() ? 2 : 0));
                map.put("md5", MD5FileUtil.getFileMD5(f));
            }
            result.setInfo(map);
        } catch (Exception e) {
        	IsWafLogger.clog(e);
        }
        return result;
    }
	
}
