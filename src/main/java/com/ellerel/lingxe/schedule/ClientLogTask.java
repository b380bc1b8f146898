/*
 * Sends client logs back on a timer: start reads the wtime interval from config and schedules the
 * single static timer, each tick starting TransferClientLog on a new thread, and close cancels
 * that timer.
 */
package com.ellerel.lingxe.schedule;

import com.ellerel.lingxe.common.SysConfig;
import com.ellerel.lingxe.log.TransferClientLog;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * 客户端日志任务
 */
public class ClientLogTask {

	private static final Timer timer = new Timer();

	private static final Logger logger = Logger.getLogger("iswaf");

	public static void start() {
		Properties properties = SysConfig.getSysConfigProperties();
		long wtime = 0;
		try {
			wtime = Long.parseLong(properties.getProperty("wtime"));
		} catch (Exception e) {
			// A missing or non-numeric wtime gives 300000 ms, and the first post waits one whole
			// interval.
			wtime = 300 * 1000;
		}
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				postClientLog(true);
			}
		}, wtime, wtime);
	}

	public static void postClientLog(boolean isApi) {
		new Thread(new TransferClientLog(isApi)).start();
	}

	public static void close() {
		timer.cancel();
		logger.info("停止客户端日志主动回传成功...");
	}
}
