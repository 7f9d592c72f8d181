/*
 * Forwards every application-server call arriving over CORBA to an AppServerCore, which holds the
 * handles, connections, procedures and cursors. The constructor starts an ORB on the given port
 * with the root POA active, and binds this servant in a transient naming service under a name
 * built from the lowercased location. getRemoteProcedure and getDataStoreProvider each activate a
 * new servant that wraps the core's object, and that servant's release deactivates it again. A
 * core error from a procedure's execute becomes an UNKNOWN system exception. stop closes the
 * transport acceptors and then destroys the ORB.
 */
package com.genexus.distributed.standin;

import com.genexus.distributed.corba.interfaces.GXCorbaApplicationServerException;
import com.genexus.distributed.corba.interfaces.ICorbaApplicationServerSolisPOA;
import com.genexus.distributed.corba.interfaces.ICorbaDataStoreProvider;
import com.genexus.distributed.corba.interfaces.ICorbaDataStoreProviderHelper;
import com.genexus.distributed.corba.interfaces.ICorbaDataStoreProviderPOA;
import com.genexus.distributed.corba.interfaces.IGXRemoteCorba;
import com.genexus.distributed.corba.interfaces.IGXRemoteCorbaHelper;
import com.genexus.distributed.corba.interfaces.IGXRemoteCorbaPOA;
import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import com.sun.corba.ee.spi.transport.Acceptor;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * STAND-IN, for tests and examples only: the CORBA face of AppServerCore. One ORB listens on
 * 127.0.0.1:port only; it holds the naming service that the ORB package ships, in which this
 * server is bound as CosNamingBind looks it up for the one location it was started with.
 */
public class CorbaAppServer extends ICorbaApplicationServerSolisPOA
{
	private final AppServerCore<GXCorbaApplicationServerException> core = new AppServerCore<>(GXCorbaApplicationServerException::new);
	private final ORB orb;
	private final POA poa;

	public CorbaAppServer(int port, String location) throws UserException
	{
		System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
		Properties p = new Properties();
		p.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
		p.setProperty("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
		p.setProperty("com.sun.corba.ee.POA.ORBPersistentServerPort", String.valueOf(port));
		orb = ORB.init((String[]) null, p);
		poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		poa.the_POAManager().activate();
		NamingContextHelper.narrow(new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb).initialNamingContext())
			.rebind(new NameComponent[] { new NameComponent(location.toLowerCase() + "/GXApplicationServerSolis", "appserver") }, activate(this));
	}

	/**
	 * Stops serving: the ORB, and with it the naming service, shuts down and stops listening.
	 */
	public void stop()
	{
		for (Acceptor acceptor : ((com.sun.corba.ee.spi.orb.ORB) orb).getCorbaTransportManager().getAcceptors())
		{
			acceptor.close();
		}
		orb.destroy();
	}

	private org.omg.CORBA.Object activate(Servant servant)
	{
		try
		{
			return poa.servant_to_reference(servant);
		}
		catch (UserException e)
		{
			throw new UNKNOWN(e.toString());
		}
	}

	private void deactivate(Servant servant)
	{
		try
		{
			poa.deactivate_object(poa.servant_to_id(servant));
		}
		catch (UserException e)
		{
			throw new UNKNOWN(e.toString());
		}
	}

	public int getNewHandle(String uri, boolean inBackground)
	{
		return core.getNewHandle(uri, inBackground);
	}

	public void connect(int handle, String database, String userId, String password) throws GXCorbaApplicationServerException
	{
		core.connect(handle, database, userId, password);
	}

	public void connect2(int handle, String configurationFile) throws GXCorbaApplicationServerException
	{
		core.connect(handle, configurationFile);
	}

	public void disconnect(int handle)
	{
		core.disconnect(handle);
	}

	public void commit(int handle, String database) throws GXCorbaApplicationServerException
	{
		core.commit(handle, database);
	}

	public void rollback(int handle, String database) throws GXCorbaApplicationServerException
	{
		core.rollback(handle, database);
	}

	public void keepAlive(int handle)
	{
		core.keepAlive(handle);
	}

	public String getDBUser(int handle, String database) throws GXCorbaApplicationServerException
	{
		return core.getDBUser(handle, database);
	}

	public long getServerDateTime(int handle, String database) throws GXCorbaApplicationServerException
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

	/**
	 * A sequence can't be null over the wire, so no properties travel as an empty one.
	 */
	public byte[] getProperties(int handle)
	{
		byte[] properties = core.getProperties(handle);
		return properties == null ? new byte[0] : properties;
	}

	public String getProperty(int handle, String key)
	{
		return core.getProperty(handle, key);
	}

	public IGXRemoteCorba getRemoteProcedure(String name, int handle) throws GXCorbaApplicationServerException
	{
		final AppServerCore<GXCorbaApplicationServerException>.Procedure procedure = core.getRemoteProcedure(name, handle);
		return IGXRemoteCorbaHelper.narrow(activate(new IGXRemoteCorbaPOA()
		{
			public byte[] execute(byte[] message)
			{
				try
				{
					return procedure.execute(message);
				}
				catch (GXCorbaApplicationServerException e)
				{
					// execute raises no user exception: a system one, as the RMI face's RemoteException
					throw new UNKNOWN(e.reason);
				}
			}

			public void release()
			{
				procedure.release();
				deactivate(this);
			}
		}));
	}

	public ICorbaDataStoreProvider getDataStoreProvider(String statement, int handle) throws GXCorbaApplicationServerException
	{
		final AppServerCore<GXCorbaApplicationServerException>.Cursor cursor = core.getDataStoreProvider(statement, handle);
		return ICorbaDataStoreProviderHelper.narrow(activate(new ICorbaDataStoreProviderPOA()
		{
			public byte[] execute(byte[] params) throws GXCorbaApplicationServerException
			{
				return cursor.execute(params);
			}

			public byte[] readNext(int size) throws GXCorbaApplicationServerException
			{
				return cursor.readNext(size);
			}

			public void close(int statementID) throws GXCorbaApplicationServerException
			{
				cursor.close(statementID);
			}

			public void release()
			{
				cursor.release();
				deactivate(this);
			}
		}));
	}
}
