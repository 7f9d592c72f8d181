/*
 * Client side of an RMI link to an application server. The constructor looks up a name service on
 * the given host and asks it for the server bound to a location; every later method forwards to
 * that stub with the caller's handle. Most methods share one loop: a RemoteException goes to the
 * ErrorManager, and if it answers 1 the call is repeated, while an application-server exception is
 * reported once and the loop ends with the default result. getNewHandle registers the handle
 * through addClient, disconnect removes it, and the other calls refresh its timestamp.
 */
package com.genexus.distributed.rmi.client;

import com.genexus.ApplicationContext;
import com.genexus.ErrorManager;
import com.genexus.GXRemoteException;
import com.genexus.db.IRemoteServerDataStoreProvider;
import com.genexus.distributed.ApplicationServerConnectException;
import com.genexus.distributed.GXRmiApplicationServerException;
import com.genexus.distributed.IRemoteProcedureWrapper;
import com.genexus.distributed.ORBClient;
import com.genexus.distributed.rmi.interfaces.IRmiApplicationServer;
import com.genexus.distributed.rmi.interfaces.IRmiNameService;
import com.genexus.platform.NativeFunctions;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;

public class RmiApplicationClient extends ORBClient
{
	/**
	 * Remote server stub set by the constructor's lookup; a null answer from the name service is
	 * turned into a not-bound failure, and every other method calls through this field.
	 */
	protected IRmiApplicationServer appServer;
	private long timestamp;
	protected String	_nameHost;
	protected String	_location;

	/**
	 * Holds a connect failure caught inside the Runnable, because run() cannot throw checked
	 * exceptions; the constructor rethrows it once executeWithPermissions returns.
	 */
	protected ApplicationServerConnectException ex;
	public RmiApplicationClient(String nameHost, String location) throws ApplicationServerConnectException
	{
		super();
		_nameHost = nameHost;
		_location = location;
		NativeFunctions.getInstance().executeWithPermissions(new Runnable()
		{
			public void run()
			{
				try
				{
					IRmiNameService nameSrv = (IRmiNameService) Naming.lookup("rmi://" + _nameHost + "/NameService");
					appServer = (IRmiApplicationServer) nameSrv.lookup(_location);
					if (appServer == null)
					{
						throw new NotBoundException("Can't find server for location " + _location);
					}
				}
				catch (NotBoundException e)
				{
					ex = new ApplicationServerConnectException("Notbound " + e.getMessage());
				}
				catch (MalformedURLException e)
				{
					ex = new ApplicationServerConnectException("MalformedURLException " + e.getMessage());
				}
				catch (UnknownHostException e)
				{
					ex = new ApplicationServerConnectException("UnknownHostException " + e.getMessage());
				}
				catch (RemoteException e)
				{
					// e.detail is the nested cause that RemoteException carries, appended so the
					// underlying reason stays in the message.
					ex = new ApplicationServerConnectException("RemoteException " + e.getMessage() + " : " + e.detail);
				}
			}
		}, 6);
		// A null ex means both lookups succeeded and appServer is set.
		if (ex != null)
		{
			throw ex;
		}
	}

	/**
	 * Builds a wrapper that invokes procName on the server under handle. If the wrapper cannot be
	 * built and the error manager does not ask for a retry, null is returned and the timestamp is
	 * still refreshed.
	 */
	public IRemoteProcedureWrapper getRemoteProcedure(String procName, int handle)
	{
		GXRmiRemoteProcedureWrapper remProc = null;

		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			// Reset on each pass; only an action of 1 after a RemoteException clears it and
			// repeats the call.
			doIt = true;
			try
			{
				remProc = new GXRmiRemoteProcedureWrapper(appServer, procName, handle);
			}
			catch (GXRmiApplicationServerException e)
			{
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".getRemoteProcedure(" + procName + ")", 0);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					// Fetched lazily on the first transport failure and reused on later retries.
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".getRemoteProcedure(" + procName + ")", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);

		// Runs whether or not the wrapper was created.
		this.updateTimestamp(handle);
		return remProc;
	}

	/**
	 * selectStatement is passed on as the provider's statement; a server error leaves the result
	 * null.
	 */
	public IRemoteServerDataStoreProvider getDataStoreProvider(String selectStatement, int handle)
	{
		RmiServerDataStoreProvider dStore = null;
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				dStore = new RmiServerDataStoreProvider(appServer, selectStatement, handle);
			}
			catch (GXRmiApplicationServerException e)
			{
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".getDataStoreProvider(" + selectStatement + ")", 0);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				// The select statement is embedded in the reported location string, so long
				// statements make long error locations.
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".getDataStoreProvider(" + selectStatement + ")", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);

		this.updateTimestamp(handle);
		return dStore;
	}

	public int getNewHandle(String uri, boolean inBackground)
	{
		// Stays -1 if the call fails and is not retried; -1 is also the handle given to the error
		// manager on the first failure.
		int handle = -1;
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				handle = appServer.getNewHandle(uri, inBackground);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".getNewHandle", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}

		}
		while (!doIt);
		// Registers the handle with its background flag through addClient, even when it is still
		// -1.
		this.addClient(handle, inBackground);
		return handle;
	}
	/**
	 * Opens a database session for handle with explicit credentials; server-side failures are
	 * reported under runtimedb and not retried, transport failures under runtimeappsrv and may be
	 * retried.
	 */
	public void connect(int handle, String database, String userId, String password) throws GXRemoteException
	{
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				appServer.connect(handle, database, userId, password);
			}
			catch (GXRmiApplicationServerException e)
			{
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, e, "runtimedb", this.getClass() + ".connect/4", 0);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".connect/4", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
	}

	/**
	 * Same loop as the four-argument connect, passing a configuration file name instead of
	 * database and credentials.
	 */
	public void connect(int handle, String configurationFile) throws GXRemoteException
	{
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				appServer.connect(handle, configurationFile);
			}
			catch (GXRmiApplicationServerException e)
			{
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, e, "runtimedb", this.getClass() + ".connect/2", 0);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".connect/2", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
	}
	public void disconnect(int handle)
	{
		try
		{
			// A RemoteException is ignored, so the handle is removed locally even when the server
			// was not reached.
			appServer.disconnect(handle);
		}
		catch (RemoteException e)
		{
		}
		this.removeClient(handle);
	}
	/**
	 * Commits the handle's work on database at the server; an application-server exception is
	 * reported under runtimedb and ends the loop.
	 */
	public void commit(int handle, String database)
	{
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				appServer.commit(handle, database);
			}
			catch (GXRmiApplicationServerException e)
			{
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, e, "runtimedb", this.getClass() + ".commit", 0);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".commit", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
	}

	/**
	 * Mirror of commit for rollback, with the same error categories and retry rule.
	 */
	public void rollback(int handle, String database)
	{
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				appServer.rollback(handle, database);
			}
			catch (GXRmiApplicationServerException e)
			{
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, e, "runtimedb", this.getClass() + ".rollback", 0);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".rollback", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
	}
	public void keepAlive(int handle) throws GXRemoteException
	{
		try
		{
			// Failures are ignored and the timestamp is refreshed regardless.
			appServer.keepAlive(handle);
		}
		catch (RemoteException e)
		{
		}
		this.updateTimestamp(handle);
	}
	public String getDBUser(int handle, String uri)
	{
		String dbUser = null;
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				dbUser = appServer.getDBUser(handle, uri);
			}
			catch (GXRmiApplicationServerException e)
			{
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, e, "runtimedb", this.getClass() + ".getDBUser", 0);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".getDBUser", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
		return dbUser;
	}
	public long getServerDateTime(int handle, String uri)
	{
		boolean doIt;
		ErrorManager errHan = null;
		int action;
		// Returned as 0 when the call fails and is not retried.
		long dateTime=0;

		do
		{
			doIt = true;
			try
			{
				dateTime = appServer.getServerDateTime(handle, uri);
			}
			catch (GXRmiApplicationServerException e)
			{
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, e, "runtimedb", this.getClass() + ".getServerDateTime", 0);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".getServerDateTime", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
		return dateTime;
	}
	/**
	 * The locale bytes are passed through unchanged; only RemoteException is handled, through the
	 * retry loop.
	 */
	public void setLocaleInfo(int handle, byte[] locale)
	{
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				appServer.setLocaleInfo(handle, locale);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".setLocaleInfo", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
	}
 	/**
 	 * Property bytes are passed through unchanged; only RemoteException is handled.
 	 */
 	public void setProperties(int handle, byte[] properties)
	{
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				appServer.setProperties(handle,properties);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".setProperties", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
	}
 	/**
 	 * Returns null if the call fails and is not retried.
 	 */
 	public byte[] getProperties(int handle)
	{
		byte[] rc=null;
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				rc = appServer.getProperties(handle);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".getProperties", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
		return rc;
	}
 	/**
 	 * Returns null for key when the call fails and is not retried.
 	 */
 	public String getProperty(int handle, String key)
	{
		String property=null;
		boolean doIt;
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				property = appServer.getProperty(handle,key);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".getProperty", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		this.updateTimestamp(handle);
		return property;
	}

}
