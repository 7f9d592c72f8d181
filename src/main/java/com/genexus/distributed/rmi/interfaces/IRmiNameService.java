package com.genexus.distributed.rmi.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Maps a location to the application server that serves it.
 */
public interface IRmiNameService extends Remote
{
	/**
	 * Returns the IRmiApplicationServer for location, or null when there is none.
	 */
	Remote lookup(String location) throws RemoteException;
}
