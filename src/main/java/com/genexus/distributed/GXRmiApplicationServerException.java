package com.genexus.distributed;

/**
 * An error raised by the application server itself, as opposed to a transport failure.
 */
public class GXRmiApplicationServerException extends Exception
{
	/**
	 * Declared beside RemoteException on server calls, so server errors stay apart from transport
	 * failures.
	 */
	public GXRmiApplicationServerException(String message)
	{
		super(message);
	}
}
