/*
 * Loads the settings into Cfg first, since DumpManager's init reads them.
 */
package ru.bralaren;

import ru.bralaren.managers.DumpManager;

public class AutoBackup
{
	public static void main(String[] args)
	{
		Cfg.load();
		DumpManager.getInstance().init();
	}
}
