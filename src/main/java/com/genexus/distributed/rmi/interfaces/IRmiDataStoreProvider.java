/*
 * The RMI form of a data store cursor: execute runs the statement with params, readNext fetches
 * results, and close ends it; unlike IRemoteServerDataStoreProvider, it has no release.
 */
package com.genexus.distributed.rmi.interfaces;

import com.genexus.distributed.GXRmiApplicationServerException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A data store cursor on the application server.
 */
public interface IRmiDataStoreProvider extends Remote
{
	byte[] execute(byte[] params) throws GXRmiApplicationServerException, RemoteException;

	byte[] readNext(int size) throws GXRmiApplicationServerException, RemoteException;

	void close(int statementID) throws GXRmiApplicationServerException, RemoteException;
}
