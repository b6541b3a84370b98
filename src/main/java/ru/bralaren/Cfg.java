/*
 * Reads config/autobackup.properties once into public static fields that the backup scheduler
 * reads later, so load must run before any of them is used.
 */
package ru.bralaren;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cfg
{
	private static final Logger _log = LoggerFactory.getLogger(Cfg.class);
	
	public static String db_name;
	public static String password;
	public static String[] startTime;
	public static int    fixRateMinutes;
	public static String user_name;
	public static String host;
	public static boolean isfixRateDumping;
	public static boolean allowMe;
	public static boolean singleRun;
	
	public static void load()
	{
		try
		{
			Properties p = new Properties();
			FileInputStream in = new FileInputStream("config/autobackup.properties");
			p.load(in);
			in.close();
			
			allowMe = Boolean.parseBoolean(p.getProperty("allowMe", "true"));
			// Spaces are removed before splitting on commas, so "08:00, 20:30" becomes the two
			// entries "08:00" and "20:30".
			startTime = p.getProperty("startTime", "20:00").trim().replaceAll(" ", "").split(",");
			user_name = p.getProperty("user_name", "root");
			password = p.getProperty("password", "12345");
			host = p.getProperty("host", "localhost");
			db_name = p.getProperty("db_name", "l2ft");
			isfixRateDumping = Boolean.parseBoolean(p.getProperty("fixRateDumping", "false"));
			fixRateMinutes =  Integer.parseInt(p.getProperty("fixRateMinutes", "120"));
			singleRun = Boolean.parseBoolean(p.getProperty("singleRun", "true"));
			
			p.clear();
		}
		catch(IOException ex)
		{
			// The file is read before any field is set, so here every field keeps its Java default
			// (null, 0, false) and allowMe stays false.
			_log.error("AutoBackup: faild loading configs.");
		}
	}


}
