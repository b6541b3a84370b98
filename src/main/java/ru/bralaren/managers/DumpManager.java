/*
 * Schedules mysqldump runs through ThreadPoolManager. When enabled, init schedules one StartTask,
 * either at the nearest configured time of day or after a fixed number of minutes. Each StartTask
 * runs the dump, clears the shared static handle _startTask and, unless singleRun is set,
 * schedules the next one, so one pending task is tracked at a time. Cfg.load must run first,
 * because every decision here reads its fields.
 */
package ru.bralaren.managers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.bralaren.Cfg;
import ru.bralaren.models.RunnableImpl;
import ru.bralaren.models.RuntimeStream;

public class DumpManager
{
	private static final Logger _log = LoggerFactory.getLogger(DumpManager.class);

	private static class Singleton
	{
		protected static final DumpManager _instance = new DumpManager();
	}

	public static DumpManager getInstance()
	{
		return Singleton._instance;
	}
	
	/**
	 * Handle of the pending task: init treats null after scheduling as failure, and StartTask
	 * resets it after each run.
	 */
	private static ScheduledFuture<?> _startTask = null;

	
	public void init()
	{
		if(Cfg.allowMe)
		{
			getNextTimeDump();
			
			// Null here means nothing was scheduled, for example because a start time could not be
			// parsed.
			if (_startTask == null)
				_log.error("AutoBackup: failed init dumpTask.");
			else
				_log.info("AutoBackup: init success");
		}
		else
			_log.info("AutoBackup: currently disabled");
	}

	private String getCurrentDateTime()
	{
		// The trailing underscore separates the timestamp from the database name in the dump file
		// name.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm_");
		return df.format(new Date(System.currentTimeMillis()));
	}

	private void getNextTimeDump()
	{
		// Fixed-rate mode ignores startTime and waits fixRateMinutes*60*1000 ms, so 120 minutes
		// gives 7,200,000 ms.
		if (!Cfg.isfixRateDumping)
		{
			try
			{
				Calendar nextStartTime = null;
				Calendar testStartTime = null;
				for (String timeOfDay : Cfg.startTime)
				{
					testStartTime = Calendar.getInstance();
					testStartTime.setLenient(true);
					String[] splitTimeOfDay = timeOfDay.split(":");
					// Only hour and minute are replaced; seconds and milliseconds stay those of
					// the current moment.
					testStartTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitTimeOfDay[0]));
					testStartTime.set(Calendar.MINUTE, Integer.parseInt(splitTimeOfDay[1]));
					// A time already past today moves to tomorrow: at 21:00, "20:00" becomes
					// tomorrow 20:00, while "22:00" stays today and wins as the earlier candidate.
					if (testStartTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
						testStartTime.add(Calendar.DAY_OF_MONTH, 1);
					if ((nextStartTime == null) || (testStartTime.getTimeInMillis() < nextStartTime.getTimeInMillis()))
						nextStartTime = testStartTime;
				}
				if (nextStartTime != null)
					_startTask = ThreadPoolManager.getInstance().schedule(new StartTask(), nextStartTime.getTimeInMillis() - System.currentTimeMillis());
			}
			catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
			{
				// Raised by a non-numeric part or by an entry without a colon such as "20";
				// nothing is scheduled then.
				_log.error("AutoBackup: Failed schedul next time backup time. Check configuration!");
			}
		}
		else
			_startTask = ThreadPoolManager.getInstance().schedule(new StartTask(), (Cfg.fixRateMinutes * 60 * 1000));		
	}

	private void doBackup()
	{
		Path options = null;
		try
		{
			try
			{

				Runtime rt = Runtime.getRuntime();
				// The password goes in a file only this user can read, so it stays out of the process list.
				options = Files.createTempFile("autobackup", ".cnf");
				Files.writeString(options, "[client]\npassword=\"" + Cfg.password.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n");
				
				// The dump is written to a relative backup directory, named from the timestamp and
				// the database name.
				Process proc = rt.exec(new String[] { "mysqldump", "--defaults-extra-file=" + options, "-c", "-e", "--host=" + Cfg.host, "--user=" + Cfg.user_name, "--databases", Cfg.db_name, "--result-file=backup//" + getCurrentDateTime() + Cfg.db_name + ".sql" });

				RuntimeStream errorGobbler = new RuntimeStream(proc.getErrorStream(), "ERROR");

				RuntimeStream outputGobbler = new RuntimeStream(proc.getInputStream(), "OUTPUT");
				// run() is called directly, so both streams are drained one after the other on the
				// calling thread.
				errorGobbler.run();
				outputGobbler.run();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			// The options file is deleted whether or not the dump started; null means its creation
			// itself failed.
			if (options != null)
				options.toFile().delete();
		}
	}

	private class StartTask extends RunnableImpl
	{
		@Override
		public void runImpl() throws Exception
		{
			doBackup();
			if (_startTask != null)
			{
				// Cancelling without interrupt leaves this running task alone and only drops the
				// finished handle before a new one is scheduled.
				_startTask.cancel(false);
				_startTask = null;
			}
			// With singleRun set, nothing more is scheduled and _startTask stays null.
			if (!Cfg.singleRun)
				getNextTimeDump();  // planning next task
		}
	}

}
