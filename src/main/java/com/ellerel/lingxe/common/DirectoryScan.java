/*
 * Scans a directory tree for files whose path matches a configured list of disallowed suffixes,
 * and extracts suspicious keywords from JSP source. getFile walks folders through this class's own
 * filter, recording each readable folder in dirList and each matching file in matchedFiles.
 */
package com.ellerel.lingxe.common;

import com.ellerel.lingxe.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectoryScan implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		// find is unanchored, so names containing ".jsp" anywhere, such as a.jspx or b.jsp.bak,
		// are kept along with every subdirectory.
		if (new File(dir,name).isDirectory() || Pattern.compile("\\.jsp").matcher(name).find()) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * 递归遍历目录，收集后缀不被允许的文件
	 * @param matchedFiles
	 * @param file
	 * @param dirList
	 * @throws IOException
	 */
	public static void getFile(List<String> matchedFiles ,File file,List<String> dirList) throws IOException {
		if (null == file || false == file.exists() || false == file.canRead()) {
			return;
		}
		if (file.isDirectory()) {
			dirList.add(file.getCanonicalPath());
			String [] files = file.list(new DirectoryScan());
			for (int i = 0; i < files.length; i++) {
				getFile(matchedFiles,new File(file,files[i]),dirList);
			}
		}else {
			Properties properties = SysConfig.getSysConfigProperties();
			//获得文件过滤后缀
			String filterSuffix = properties.getProperty("function.upload.not_allow_suffix").trim();
			//处理后缀
			filterSuffix = "\\."+filterSuffix.replaceAll("\\|", "\\|\\\\.");
			Pattern pattern = Pattern.compile(filterSuffix,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(file.toString());
			if (matcher.find()) {
				matchedFiles.add(file.getCanonicalPath());
			}
		}
	}
	/**
	 * 得到可疑文件匹配的关键词
	 * @param content
	 * @return
	 */
	public static List<String> suspiciousFilesByPK(String content) {
		List<String> rs = new ArrayList<String>();
		Properties properties = SysConfig.getSysConfigProperties();
		//木马检测规则
		String pk = properties.getProperty("function.webshell.pk").replaceAll("\\.", "\\\\.");
		//读写操作
		String ioReg = "java\\.io.*\\.(read|write)";
		StringBuilder sb = new StringBuilder();
		//判断是否含有 jsp:scriptlet 标签
		if (!Pattern.compile("\\<\\s*jsp\\s*:\\s*scriptlet\\s*>",Pattern.DOTALL|Pattern.CASE_INSENSITIVE).matcher(content).find()) {
			//未发现特殊标签时，只取 <% %> 中的脚本
			String reg = "<%(.*?)(?=%>)";
			Matcher m = Pattern.compile(reg,Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(content);
			while (m.find()) {
				sb.append(m.group(1));
			}
		}else {
			//发现特殊标签时
			sb.append(content);
		}
		
		if (StringUtil.isNotEmpty(sb)) {
			//读写操作 
			if (Pattern.compile(ioReg,Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(sb).find()) {
				rs.add("java.io");
			}
			//木马关键词匹配
			Matcher ms = Pattern.compile(pk, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(sb);
			// Each distinct matched text is added once; because matching ignores case, exec and
			// EXEC become two entries.
			while (ms.find()) {
				String str = ms.group();
				if (!rs.contains(str)) {
					rs.add(str);
				}
			}
			
		}
		return rs;
	}
}
