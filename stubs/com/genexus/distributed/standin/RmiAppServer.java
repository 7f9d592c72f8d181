/*
 * Forwards every application-server call arriving over RMI to an AppServerCore. The registry and
 * every object passed to export listen through a socket factory bound to the loopback address. All
 * of them are recorded in exported so that stop can unexport them. A procedure's release unexports
 * it sooner. A core error from a procedure's execute becomes a RemoteException.
 */
package com.genexus.distributed.standin;

import com.genexus.distributed.GXRmiApplicationServerException;
import com.genexus.distributed.rmi.interfaces.IGXRemoteRmi;
import com.genexus.distributed.rmi.interfaces.IRmiApplicationServer;
import com.genexus.distributed.rmi.interfaces.IRmiDataStoreProvider;
import com.genexus.distributed.rmi.interfaces.IRmiNameService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, for tests and examples only: the RMI face of AppServerCore. It listens on
 * 127.0.0.1 only, with a registry that binds "NameService", which answers this server for the
 * one location it was started with.
 */
public class RmiAppServer implements IRmiApplicationServer
{
	private static final RMIServerSocketFactory LOOPBACK = new RMIServerSocketFactory()
	{
		public ServerSocket createServerSocket(int port) throws IOException
		{
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
	};

	private final AppServerCore<GXRmiApplicationServerException> core = new AppServerCore<>(GXRmiApplicationServerException::new);
	private final List<Remote> exported = new CopyOnWriteArrayList<>();
	private final Registry registry;

	public RmiAppServer(int port, final String location) throws RemoteException
	{
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
		exported.add(registry);
		final Remote self = export(this);
		registry.rebind("NameService", export(new IRmiNameService()
		{
			public Remote lookup(String l)
			{
				return location.equals(l) ? self : null;
			}
		}));
	}

	private Remote export(Remote object) throws RemoteException
	{
		Remote stub = UnicastRemoteObject.exportObject(object, 0, null, LOOPBACK);
		exported.add(object);
		return stub;
	}

	private void unexport(Remote object)
	{
		try
		{
			UnicastRemoteObject.unexportObject(object, true);
		}
		catch (NoSuchObjectException e)
		{
		}
		exported.remove(object);
	}

	/**
	 * Stops serving: every exported object, the registry among them, is taken off the network.
	 */
	public void stop()
	{
		for (Remote object : exported)
		{
			unexport(object);
		}
	}

	public int getNewHandle(String uri, boolean inBackground)
	{
		return core.getNewHandle(uri, inBackground);
	}

	public void connect(int handle, String database, String userId, String password) throws GXRmiApplicationServerException
	{
		core.connect(handle, database, userId, password);
	}

	public void connect(int handle, String configurationFile) throws GXRmiApplicationServerException
	{
		core.connect(handle, configurationFile);
	}

	public void disconnect(int handle)
	{
		core.disconnect(handle);
	}

	public void commit(int handle, String database) throws GXRmiApplicationServerException
	{
		core.commit(handle, database);
	}

	public void rollback(int handle, String database) throws GXRmiApplicationServerException
	{
		core.rollback(handle, database);
	}

	public void keepAlive(int handle)
	{
		core.keepAlive(handle);
	}

	public String getDBUser(int handle, String database) throws GXRmiApplicationServerException
	{
		return core.getDBUser(handle, database);
	}

	public long getServerDateTime(int handle, String database) throws GXRmiApplicationServerException
	{
		return core.getServerDateTime(handle, database);
	}

	public void setLocaleInfo(int handle, byte[] locale)
	{
		core.setLocaleInfo(handle, locale);
	}

	public void setProperties(int handle, byte[] properties)
	{
		core.setProperties(handle, properties);
	}

	public byte[] getProperties(int handle)
	{
		return core.getProperties(handle);
	}

	public String getProperty(int handle, String key)
	{
		return core.getProperty(handle, key);
	}

	public IGXRemoteRmi getRemoteProcedure(String name, int handle) throws GXRmiApplicationServerException, RemoteException
	{
		final AppServerCore<GXRmiApplicationServerException>.Procedure procedure = core.getRemoteProcedure(name, handle);
		return (IGXRemoteRmi) export(new IGXRemoteRmi()
		{
			public byte[] execute(byte[] message) throws RemoteException
			{
				try
				{
					return procedure.execute(message);
				}
				catch (GXRmiApplicationServerException e)
				{
					throw new RemoteException(e.getMessage());
				}
			}

			public void release()
			{
				procedure.release();
				unexport(this);
			}
		});
	}

	public IRmiDataStoreProvider getDataStoreProvider(String statement, int handle) throws GXRmiApplicationServerException, RemoteException
	{
		final AppServerCore<GXRmiApplicationServerException>.Cursor cursor = core.getDataStoreProvider(statement, handle);
		return (IRmiDataStoreProvider) export(new IRmiDataStoreProvider()
		{
			public byte[] execute(byte[] params) throws GXRmiApplicationServerException
			{
				return cursor.execute(params);
			}

			public byte[] readNext(int size) throws GXRmiApplicationServerException
			{
				return cursor.readNext(size);
			}

			public void close(int statementID) throws GXRmiApplicationServerException
			{
				cursor.close(statementID);
			}
		});
	}
}
