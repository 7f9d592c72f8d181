package com.genexus;

/**
 * The application's context: it hands out the error manager of each failing call.
 */
public class ApplicationContext
{
	/**
	 * One instance for the whole JVM, created when the class loads.
	 */
	private static final ApplicationContext instance = new ApplicationContext();

	public static ApplicationContext getInstance()
	{
		return instance;
	}

	/**
	 * Each call gets a new manager, which counts the retries of that call.
	 */
	public ErrorManager getErrorManager()
	{
		return new ErrorManager();
	}
}
