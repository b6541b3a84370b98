package ru.bralaren.managers;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager
{
	private static final ThreadPoolManager _instance = new ThreadPoolManager();

	private final ScheduledThreadPoolExecutor _pool = new ScheduledThreadPoolExecutor(1);

	private ThreadPoolManager()
	{
		// The idle thread ends once no task is planned, and the process ends with it.
		_pool.setKeepAliveTime(1, TimeUnit.SECONDS);
		_pool.allowCoreThreadTimeOut(true);
	}

	public static ThreadPoolManager getInstance()
	{
		return _instance;
	}

	public ScheduledFuture<?> schedule(Runnable task, long delayMillis)
	{
		return _pool.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}
}
