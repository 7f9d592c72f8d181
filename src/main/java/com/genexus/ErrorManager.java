package com.genexus;

/**
 * Reports runtime errors and decides whether the failing call is repeated.
 */
public class ErrorManager
{
	private int retries;

	/**
	 * Writes the report to standard error and answers 1 (retry) while this manager has answered
	 * 1 fewer times than maxRetries, and otherwise 0.
	 */
	public int runtimeError(int handle, Exception e, String key, String where, int maxRetries)
	{
		System.err.println("Runtime error [" + key + "] handle " + handle + " at " + where + ": " + e);
		// With maxRetries 2 the first two failures answer 1 and the third 0, so a call runs three
		// times at most.
		if (retries < maxRetries)
		{
			retries++;
			return 1;
		}
		return 0;
	}
}
