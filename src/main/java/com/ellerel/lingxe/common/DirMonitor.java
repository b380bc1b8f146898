/*
 * Polls a directory tree at a fixed interval and prints which files and folders were added,
 * deleted or modified. run takes a baseline snapshot into oldDirFileMap. Each round then builds a
 * fresh snapshot with totalScan and passes it first to getDeletedFile and then to getAddedFile,
 * which update oldDirFileMap so the next round compares against this one. A snapshot maps a
 * prefixed absolute path to its last-modified time in milliseconds, stored as a string.
 */
package com.ellerel.lingxe.common;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 目录监控
 * 
 */
public class DirMonitor implements Runnable {
	private final String dir;				//监控的文件夹
	private final int period;				//监控的间隔（秒）
	/**
	 * A ConcurrentHashMap lets getDeletedFile put and remove entries while iterating this map's
	 * keys without a ConcurrentModificationException.
	 */
	private final Map<String, String> oldDirFileMap;		//目录下文件集合
	
	public DirMonitor(String dir, int period)
	{
		this.dir = dir;
		this.period = period;
		oldDirFileMap = new ConcurrentHashMap<String, String>();
	}
	
	public void run()
	{
		boolean isError = false;
		
		File file = new File(dir);				//取得指定路径下的文件
		
		//取得第一次进入循环的文件集
		totalScan(file, oldDirFileMap);
		displayNowFile();
		
		while (!isError)
		{
			try
			{
				// period is in seconds, so 5 sleeps 5000 ms. An interrupt lands in the catch below
				// and ends the loop.
				Thread.sleep(period * 1000);
				
				//取得用于新一次对比的文件集
				Map<String, String> nowDirFileMap = new ConcurrentHashMap<String, String>();
				totalScan(file, nowDirFileMap);
				
				//判断是否有删除，有则删除，没有则不删除
				getDeletedFile(nowDirFileMap);
				//判断是够有被增加，有则增加，没有则不增加
				getAddedFile(nowDirFileMap);
			}
			catch (InterruptedException e)
			{
				System.out.println("对指定的文件路径进行监控时产生异常，异常信息为：" + e.getMessage());
				isError = true;
			}
		}
		
	}
	
	//递归取得指定目录下的文件
	private void totalScan(File file, Map<String, String> dirFileMap)
	{		
		// list() returns null when the path is not a readable directory, which leaves the map
		// unchanged.
		String[] fileList = file.list();
		if(fileList != null)
		{			
			for (int i=0;i<fileList.length;i++)
			{
				String pname = file.getAbsolutePath() + File.separator + fileList[i];
				File tempFile = new File(pname);
				if (tempFile.isDirectory())
					
				{
					// The type prefix makes a file and a folder at the same path different keys,
					// so a path that turns from file into folder is reported as one deletion and
					// one addition.
					dirFileMap.put("文件夹：" + pname,tempFile.lastModified() + "");
					totalScan(tempFile, dirFileMap);
				}
				else
				{
					dirFileMap.put("文件：" + pname,tempFile.lastModified() + "");
				}
			}
		}
		return;
	}
	
	//取得新增的文件
	private void getAddedFile(Map<String, String> nowDirFileMap)
	{
		Iterator<String> iterator = nowDirFileMap.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			String oldValue = oldDirFileMap.get(key);
			String newValue = nowDirFileMap.get(key);
			
			if (oldValue == null)
			{
				oldDirFileMap.put(key, newValue);
				System.out.println("新增的" + key);
			}
			
		}
	}

	//遍历指定路径下文件集
	private void displayNowFile()
	{
		System.out.println(dir+"路径原有文件目录如下：\n");
		
		Set<String> set = oldDirFileMap.keySet(); 
		Iterator<String> iterator = set.iterator();

		while (iterator.hasNext())
		{
			System.out.println(iterator.next());
		}
		System.out.println("========================");
	}

	//取得被删除和修改的文件
	private void getDeletedFile(Map<String, String> nowDirFileMap)
	{
		Iterator<String> iterator = oldDirFileMap.keySet().iterator();
		while (iterator.hasNext())
		{
			
			String key = iterator.next();
			
			String oldValue = oldDirFileMap.get(key);		//第一次取得的文件以及修改时间
			String newValue = nowDirFileMap.get(key);		//增加或删除后之后取得的文件以及修改时间
			
			if (nowDirFileMap.get(key) == null)			//删除
			{
				System.out.println("删除的" + key);
				iterator.remove();      //删除的同时更新第一次的文件集合
				oldDirFileMap.remove(key);
			}
			else if (!newValue.equals(oldValue))   		//被修改
			{
				System.out.println("修改的" + key);
				oldDirFileMap.put(key, newValue);		//修改的同时更新第一次的文件集合
			}
		}
	}
}
