package com.genexus.platform;

import com.genexus.RunnableThrows;

/**
 * Runs actions that need a platform permission. A plain JVM has no permission to grant, so
 * each action simply runs on the calling thread.
 */
public class NativeFunctions
{
	private static final NativeFunctions instance = new NativeFunctions();

	public static NativeFunctions getInstance()
	{
		return instance;
	}

	public void executeWithPermissions(Runnable action, int permission)
	{
		action.run();
	}

	public Object executeWithPermissions(RunnableThrows action, int permission) throws Exception
	{
		// The permission is not read; whatever the action throws reaches the caller unwrapped.
		return action.run();
	}
}
