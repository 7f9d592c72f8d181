package com.genexus.distributed;

/**
 * A procedure that runs on the application server.
 */
public interface IRemoteProcedureWrapper
{
	/**
	 * The bytes are opaque here; over RMI, null comes back once the retries run out.
	 */
	byte[] execute_r(byte[] message);

	void release();
}
