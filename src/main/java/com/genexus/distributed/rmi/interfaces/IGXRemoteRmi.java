package com.genexus.distributed.rmi.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A procedure on the application server.
 */
public interface IGXRemoteRmi extends Remote
{
	/**
	 * Transport failures arrive as RemoteException, which the client wrapper retries.
	 */
	byte[] execute(byte[] message) throws RemoteException;

	void release() throws RemoteException;
}
