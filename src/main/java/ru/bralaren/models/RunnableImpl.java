/*
 * Base for tasks whose work goes in runImpl; run calls it and logs any Exception, so none leaves
 * run.
 */
package ru.bralaren.models;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunnableImpl implements Runnable
{
	private static final Logger _log = LoggerFactory.getLogger(RunnableImpl.class);

	public abstract void runImpl() throws Exception;

	@Override
	public void run()
	{
		try
		{
			runImpl();
		}
		catch (Exception e)
		{
			_log.error("AutoBackup: task failed.", e);
		}
	}
}
