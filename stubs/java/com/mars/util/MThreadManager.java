// Stand-in for the mars utility library: runs work on a shared pool of worker threads.
package com.mars.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MThreadManager {
	private static MThreadManager instance;
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "MThreadManager");
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized MThreadManager getInstant() {
		if (instance == null) {
			instance = new MThreadManager();
		}
		return instance;
	}

	public void run(Runnable task) {
		executor.execute(task);
	}
}
