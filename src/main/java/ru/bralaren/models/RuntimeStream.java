/*
 * Copies a text stream line by line into the info log, each line prefixed with a label, until the
 * stream ends. run blocks the calling thread until then, and closing the reader also closes the
 * stream.
 */
package ru.bralaren.models;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeStream
{
	private static final Logger _log = LoggerFactory.getLogger(RuntimeStream.class);

	private final InputStream _stream;
	private final String _type;

	public RuntimeStream(InputStream stream, String type)
	{
		_stream = stream;
		_type = type;
	}

	public void run()
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(_stream)))
		{
			String line;
			while ((line = reader.readLine()) != null)
				_log.info("AutoBackup: " + _type + "> " + line);
		}
		catch (IOException e)
		{
			// A read failure ends the copy and is logged once with the label.
			_log.error("AutoBackup: failed reading " + _type + " stream.", e);
		}
	}
}
