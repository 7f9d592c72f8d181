/*
 * Declares the remote calls of the RMI application server. Each call but getNewHandle names a
 * session by the handle that getNewHandle returns. RemoteException reports a transport failure,
 * and GXRmiApplicationServerException, where it is declared, reports an error raised by the server
 * itself.
 */
package com.genexus.distributed.rmi.interfaces;

import com.genexus.distributed.GXRmiApplicationServerException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The application server as RmiApplicationClient sees it.
 */
public interface IRmiApplicationServer extends Remote
{
	int getNewHandle(String uri, boolean inBackground) throws RemoteException;

	/**
	 * One of two ways to open the session's database connection; the other takes a configuration
	 * file instead of credentials.
	 */
	void connect(int handle, String database, String userId, String password) throws GXRmiApplicationServerException, RemoteException;

	void connect(int handle, String configurationFile) throws GXRmiApplicationServerException, RemoteException;

	void disconnect(int handle) throws RemoteException;

	void commit(int handle, String database) throws GXRmiApplicationServerException, RemoteException;

	void rollback(int handle, String database) throws GXRmiApplicationServerException, RemoteException;

	void keepAlive(int handle) throws RemoteException;

	String getDBUser(int handle, String database) throws GXRmiApplicationServerException, RemoteException;

	long getServerDateTime(int handle, String database) throws GXRmiApplicationServerException, RemoteException;

	void setLocaleInfo(int handle, byte[] locale) throws RemoteException;

	void setProperties(int handle, byte[] properties) throws RemoteException;

	byte[] getProperties(int handle) throws RemoteException;

	String getProperty(int handle, String key) throws RemoteException;

	/**
	 * Both lookups return remote objects tied to the handle, which the client then calls directly.
	 */
	IGXRemoteRmi getRemoteProcedure(String name, int handle) throws GXRmiApplicationServerException, RemoteException;

	IRmiDataStoreProvider getDataStoreProvider(String statement, int handle) throws GXRmiApplicationServerException, RemoteException;
}
