package com.genexus;

/**
 * An action that returns a value and may throw a checked exception, for
 * NativeFunctions.executeWithPermissions.
 */
public interface RunnableThrows
{
	/**
	 * Whatever this throws reaches the caller of executeWithPermissions unchanged.
	 */
	Object run() throws Exception;
}
