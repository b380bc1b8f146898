/*
 * Scans the file that a request maps to on disk for web shell code, unless the request is
 * whitelisted for "webshell". Only existing regular files whose names match the configured suffix
 * list are read. Their content goes through Scan.getIncludeFile, then all whitespace is removed,
 * and the result is tested by DirectoryScan.suspiciousFilesByPK and by a Base64-encoded signature
 * pattern. The first test decides whether a "webshell" attack is recorded, the second whether the
 * chain is stopped under the deny action.
 */
package com.ellerel.lingxe.function;

import com.ellerel.lingxe.IsWaf;
import com.ellerel.lingxe.common.Constants;
import com.ellerel.lingxe.api.Scan;
import com.ellerel.lingxe.common.DirectoryScan;
import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.IsWafLogger;
import com.ellerel.lingxe.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * 针对文件进行webshell检测
 * 
 */
public class WebShell extends IsWaf {

	/**
	 * Base64 text of the default signature regular expression; it is used only when
	 * function.webshell.key is not set.
	 */
	private static final String PK = "KC0+IlwrIlx8fHNpbGljfFNIRUxMX09OTElORXxKc3BTcHl8bm9oYWNrfGY0Y2t8c2hhY2syfGlzd2lufHZlcjAwN3xzYWNuSGlkZGVufHBlZGl0RmlsZXxrOHRlYW18VlBvcnRTY2FuSW52b2tlcnxnZXRUaW1lRWxhcHNlZHxjbWRcLmV4ZXxjbWRcLmpzcHxwcm9jZXNzXC5nZXRJbnB1dFN0cmVhbXxyZW1vdGVTb2NcLmNsb3NlfHpcW2pcXVwuZ2V0TmFtZXxleGVSY2xpZW50T3xzSVwucmVhZExpbmV8X3RleHRGaWxlVHlwZXN8X2RiU3RhdGVtZW50fEtKMDIxMzIwfEpzcERvfFhpYW9cLjN8SkZvbGRlcnx0YWJjb250ZW50Y29udGFpbmVyfHN0ckZpbGVPcGVyYXRpb258bXVsdGlBcHBlbmRDb2RlfHIwMHR8SlNQUm9vdEFsbG93fFJlc3VsdFNldFwuVFlQRV9TQ1JPTExfU0VOU0lUSVZFfEtpbmdYfEtQb3J0VHJhbnxOaW50eXxKc3BTcHlQd2R8Q09NTUFORF9JTlRFUlBSRVRFUnxTQVZFX0FTX1pJUHxKc2hlbGxDb25maWd8U1RBVEVfVFlQRXx3aW5zXC5zY3JlZW58dGVybVwuY21kfG1pZXRpYW58SkZpbGVNYW58ZXF1YWxzXCgieW9jbyJcKXxhY3Q9eW9jb3xnZXRQYXJhbWV0ZXJcKCJmIlwpIT1udWxsfGdldEF0dHJpYnV0ZVwoImhlaGUiXCl8bjFudHl8cmVEdWh8cmVkaXJlY3RvckdEfGVuZE9mVHJhbnNtaXNzaW9ufHJlZGlyZWN0b3JQcm9jZXNzQ29tbXxyZUR1aEVycm9yfGpzaGVsbHxLSjAyMTMyMHxTY2FuUG9ydHxDb25uZWN0aW9uREJNfEptSWlrcE8wbHVjfHdlYn5zaGVsbHxkYW1hZmlsZXxQeXRob25JbnRlcnByZXRlcnxKYXZhMkRUZXh0V2luZG93fGV4ZUNtZHxGb3JqanxXRUJTSEVMTHxUZWxuZXRJT3xTVEFURV9JQUNTQklBQ3xKU1BfS0lUfENtZFNlcnZsZXR8SnNoZWxsQ29uZmlnfHBVQll5RHNUfGdldEV4ZWN1dGFibGVGcm9tUGF0aHxwd25zaGVsbHxjb21wYXJlQm91bmRhcnl8ZGlyMmxpbmtkaXJ8bG92ZWhhY2tlcnx3YWl0c2hlbGx8c2NhbmlwfGV4ZWNcKCJ3aG9hbWkiXCkp";

	/**
	 * 返回目录下特定文件的路径
	 * 
	 * @param filePath
	 * @param index
	 *            以','分隔
	 * @return
	 */
	public List<File> getIndexPath(File filePath, String index) {
		// Returns a File for each comma-separated name present in the directory, in the order
		// given; absent names are skipped, and a name repeated in index yields repeated entries.
		String[] indexNames = index.split(",");
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(filePath.list()));
		List<File> ls = new ArrayList<File>();
		for (String s : indexNames) {
			if (list.contains(s)) {
				ls.add(new File(filePath.toString(), s));
			}
		}
		return ls;
	}

	@Override
	public void verify(IsWafFunction func) {
		Map<String, String[]> attackParameters = new ConcurrentHashMap<String, String[]>();
		if (!SysConfig.isWhiteList(func.getRequest(), "webshell")) {
			File filePath = new File(SysConfig.getHttpRequestFileRealPath(func.getRequest()));
			if (filePath.exists() && filePath.isFile()) {
				try {
					// Prefixes each alternative with an escaped dot, so jsp|jspx becomes
					// \.jsp|\.jspx; the match is case-insensitive and unanchored.
					String suffix = "\\." + func.getProperties().getProperty("function.webshell.suffix").trim().replaceAll("\\|", "\\|\\\\.");
					if (Pattern.compile(suffix, Pattern.CASE_INSENSITIVE).matcher(filePath.getName()).find()) {
						List<String> path = new ArrayList<String>();
						// Whitespace is stripped after reading, so signature patterns are matched
						// against text with no spaces or line breaks.
						String content = Scan.getIncludeFile(filePath, StringUtil.ascii2native(FileUtils.readFileToString(filePath, "UTF-8")), path).replaceAll("\\s", "");
						List<String> rs = DirectoryScan.suspiciousFilesByPK(content);
						String key = func.getProperties().getProperty("function.webshell.key");
						// A configured key replaces the built-in signature and must itself be
						// Base64 text.
						String reg = new String(new Base64().decode(key != null ? key : PK));
						Matcher m = Pattern.compile(reg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(content);
						boolean f = m.find();
						// Recording depends only on the suspicious-file scan; the signature match
						// is appended to the warning when one was found.
						if (rs.size() > 0) {
							attackParameters.put("Warning", new String[] { "Warning:" + Arrays.toString(rs.toArray(new String[rs.size()])) + (f ? ",WebShell:[" + m.group() + "]" : "") });
							func.addAttack("webshell", attackParameters);
						}
						// Blocking depends only on the signature match, so recording and blocking
						// can each happen without the other.
						if (f) {
							if (Constants.SYS_CONFIG_REQUEST_DENY.equals(func.getAction())) {
								func.setDoChain(false);
							}
						}
					}
				} catch (Exception e) {
					IsWafLogger.clog(e);
				}
			}
		}
	}
}
