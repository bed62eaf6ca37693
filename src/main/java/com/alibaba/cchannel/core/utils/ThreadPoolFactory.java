/*
 * Shares one cached thread pool process-wide; threads are made on demand, reused, and never shut
 * down here.
 */
package com.alibaba.cchannel.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolFactory {

	private static final ExecutorService MULTI_THREAD_POOL = Executors.newCachedThreadPool();

	public static ExecutorService getMultiThreadPool() {
		return MULTI_THREAD_POOL;
	}
}
