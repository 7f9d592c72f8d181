package com.genexus.distributed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

/**
 * What the application client tests share: a free port, and how many errors a call reported.
 */
public class ClientTests
{
	public interface Action
	{
		void run() throws Exception;
	}

	public static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Runs the action and answers how many errors it reported: ErrorManager writes each report
	 * to System.err, starting with "Runtime error".
	 */
	public static int reports(Action action) throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try
		{
			action.run();
		}
		finally
		{
			System.setErr(err);
		}
		// The -1 limit keeps trailing empty pieces, so a report at the very end still counts: two
		// reports split into three pieces, giving 2.
		return out.toString().split("Runtime error", -1).length - 1;
	}
}
