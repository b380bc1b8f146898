/*
 * Runs a single background writer. addLog queues a request Log and notifies; the thread's loop
 * drains the queue through IsWafLogger.addLogs and then waits. Both methods lock the same
 * instance, so addLog only gets in while the drainer waits.
 */
package com.ellerel.lingxe.log;

import com.ellerel.lingxe.Log;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class IsWafLoggerThread extends Thread {

	private static final Queue<Log> logQueue = new LinkedBlockingQueue<Log>();

	private static IsWafLoggerThread isWafLoggerThread = null;

	public static IsWafLoggerThread getInstance() {
		// Only constructs the thread. The caller has to start() it before any queued log is
		// written.
		if (isWafLoggerThread == null) {
			synchronized (IsWafLoggerThread.class) {
				isWafLoggerThread = new IsWafLoggerThread();
			}
		} else {
			return isWafLoggerThread;
		}
		return isWafLoggerThread;
	}

	public synchronized void addLog(Log log) {
		logQueue.offer(log);
		notify();
	}

	// Drains the queue, then waits for the next addLog notification
	public synchronized void add() {
		Log log;
		for (; (log = logQueue.poll()) != null;) {
			IsWafLogger.addLogs(log);
		}
		try {
			wait();
		} catch (InterruptedException e) {
			IsWafLogger.clog(e.toString());
		}
	}

	@Override
	public void run() {
		while (true) {
			add();
		}
	}

}
