/*
 * Integration tests for how DumpManager plans backups. Each test reloads Cfg from the shipped
 * config, overrides some settings, then replans by clearing DumpManager's private static
 * _startTask through reflection and calling init. Assertions check the delay of the planned
 * future, or that there is none. Fixed-rate tests with zero minutes run a real dump at once, wait
 * for it, and check the log or the written SQL file. Tests share DumpManager's static state, so
 * each replan cancels the previous task first.
 */
package ru.bralaren.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.bralaren.AutoBackup;
import ru.bralaren.Cfg;

// Needs the MariaDB server and database that .ci/run prepares.
public class DumpManagerTest
{
	private static final long MINUTE = 60 * 1000;

	private Field _startTask;

	@BeforeEach
	public void loadShippedConfig() throws Exception
	{
		_startTask = DumpManager.class.getDeclaredField("_startTask");
		_startTask.setAccessible(true);
		Cfg.load();
	}

	private ScheduledFuture<?> planned() throws Exception
	{
		return (ScheduledFuture<?>) _startTask.get(null);
	}

	private ScheduledFuture<?> plan() throws Exception
	{
		// cancel(false) lets a running dump finish, and clearing the field means the value read
		// after init is only what init set.
		if (planned() != null)
			planned().cancel(false);
		_startTask.set(null, null);
		DumpManager.getInstance().init();
		return planned();
	}

	private void awaitRun(ScheduledFuture<?> task) throws Exception
	{
		// Polls every 100 ms for at most 300 rounds, about 30 seconds, then goes on even if the
		// task is not done.
		for (int i = 0; i < 300 && !task.isDone(); i++)
			Thread.sleep(100);
		// The task is marked done before it plans the next backup.
		Thread.sleep(500);
	}

	private static String inMinutes(int minutes)
	{
		// Formats now plus the offset as HH:mm, the form startTime entries take, so negative
		// minutes give an earlier clock time.
		return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutes * MINUTE));
	}

	@Test
	public void dailyPlansEarliestUpcomingTime() throws Exception
	{
		AutoBackup.main(new String[0]);
		assertTrue(planned().getDelay(TimeUnit.HOURS) < 24);
		Cfg.startTime = new String[] { inMinutes(120), inMinutes(60), inMinutes(-60) };
		// Of two hours ahead, one hour ahead and one hour past, the earliest upcoming is 60
		// minutes away; the delta of 1 absorbs the seconds HH:mm drops.
		assertEquals(60, plan().getDelay(TimeUnit.MILLISECONDS) / (double) MINUTE, 1);
		Cfg.startTime = new String[] { inMinutes(-60) };
		// An hour past only comes again tomorrow: 24 h minus 60 min gives 1380 minutes.
		assertEquals(23 * 60, plan().getDelay(TimeUnit.MILLISECONDS) / (double) MINUTE, 1);
	}

	@Test
	public void fixedRateDumpsDatabaseAndPlansNext() throws Exception
	{
		// One second of slack counts a dump file even if its time is kept to whole seconds.
		long since = System.currentTimeMillis() - 1000;
		Cfg.isfixRateDumping = true;
		Cfg.fixRateMinutes = 0;
		Cfg.singleRun = false;
		// Zero minutes starts the first dump at once; raising the rate to 1 before it finishes
		// makes the follow-up plan one minute out.
		ScheduledFuture<?> first = plan();
		Cfg.fixRateMinutes = 1;
		awaitRun(first);
		assertEquals(1, planned().getDelay(TimeUnit.MILLISECONDS) / (double) MINUTE, 0.1);
		String dump = "";
		// Reads only files ending in _<db_name>.sql and written since the test began; if several
		// match, the last listed wins.
		for (File file : new File("backup").listFiles((dir, name) -> name.endsWith("_" + Cfg.db_name + ".sql")))
			if (file.lastModified() >= since)
				dump = Files.readString(file.toPath());
		assertTrue(dump.contains("CREATE TABLE `characters`"), dump);
		assertTrue(dump.contains("VALUES ('hero')"), dump);
	}

	@Test
	public void singleRunPlansNothingAfterBackup() throws Exception
	{
		Cfg.isfixRateDumping = true;
		Cfg.fixRateMinutes = 0;
		Cfg.singleRun = true;
		awaitRun(plan());
		assertNull(planned());
	}

	@Test
	public void mysqldumpErrorsReachTheLog() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try
		{
			Cfg.isfixRateDumping = true;
			Cfg.fixRateMinutes = 0;
			// A wrong password makes mysqldump fail with access denied, and that output must reach
			// the log through the redirected System.err.
			Cfg.password = "wrong";
			awaitRun(plan());
		}
		finally
		{
			System.setErr(err);
		}
		assertTrue(log.toString().contains("AutoBackup: ERROR> mysqldump: Got error: 1045: \"Access denied"), log.toString());
	}

	@Test
	public void disabledPlansNothing() throws Exception
	{
		Cfg.allowMe = false;
		Cfg.isfixRateDumping = true;
		// With backups disabled, init leaves the field null even in fixed-rate mode.
		assertNull(plan());
	}

	@Test
	public void badStartTimePlansNothing() throws Exception
	{
		// One unparsable time makes init plan nothing, though the other entry is valid.
		Cfg.startTime = new String[] { inMinutes(60), "ab:cd" };
		assertNull(plan());
	}
}
