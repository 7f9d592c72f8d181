package com.genexus.distributed;

import com.genexus.GXRemoteException;
import com.genexus.db.IRemoteServerDataStoreProvider;

import java.util.Hashtable;

/**
 * Base of the application clients: it holds their open handles and keeps the idle ones alive.
 * Every call a program makes on a client is declared here, whatever the transport.
 */
public abstract class ORBClient
{
	/**
	 * Milliseconds a handle may stay idle before keepAlive is called on it. It is public and
	 * static, so changing it affects every client.
	 */
	public static long KEEP_ALIVE_INTERVAL = 60000;

	/**
	 * Hashtable synchronizes each call, so the keep-alive thread and callers can share it without
	 * the client's lock.
	 */
	private final Hashtable<Integer, ClientInfo> clients = new Hashtable<>();
	private Thread keepAliveThread;

	public abstract int getNewHandle(String uri, boolean dynamicSession);

	public abstract void connect(int handle, String database, String userId, String password) throws GXRemoteException;

	public abstract void connect(int handle, String configurationFile) throws GXRemoteException;

	public abstract void disconnect(int handle);

	public abstract void commit(int handle, String database);

	public abstract void rollback(int handle, String database);

	public abstract void keepAlive(int handle) throws GXRemoteException;

	public abstract IRemoteProcedureWrapper getRemoteProcedure(String name, int handle);

	public abstract IRemoteServerDataStoreProvider getDataStoreProvider(String statement, int handle);

	public abstract String getDBUser(int handle, String database);

	public abstract long getServerDateTime(int handle, String database);

	public abstract void setLocaleInfo(int handle, byte[] locale);

	public abstract void setProperties(int handle, byte[] properties);

	public abstract byte[] getProperties(int handle);

	public abstract String getProperty(int handle, String key);

	protected synchronized void addClient(int handle, boolean dynamicSession)
	{
		clients.put(handle, new ClientInfo(dynamicSession));
		// Synchronized above, so each client starts at most one keep-alive thread; as a daemon it
		// does not keep the JVM running.
		if (keepAliveThread == null)
		{
			keepAliveThread = new Thread(this::keepAliveLoop, "ORBClient keep-alive");
			keepAliveThread.setDaemon(true);
			keepAliveThread.start();
		}
	}

	protected void updateTimestamp(int handle)
	{
		ClientInfo info = clients.get(handle);
		if (info != null)
		{
			info.timestamp = System.currentTimeMillis();
		}
	}

	protected void removeClient(int handle)
	{
		clients.remove(handle);
	}

	private void keepAliveLoop()
	{
		while (true)
		{
			try
			{
				// Waking every half interval, an idle handle gets keepAlive 1 to 1.5 intervals
				// after its last use: 60 to 90 seconds at 60000. The max keeps the sleep at least
				// 1 ms when the interval is 0 or 1.
				Thread.sleep(Math.max(1, KEEP_ALIVE_INTERVAL / 2));
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop for good: keepAliveThread stays set, so addClient
				// starts no new one.
				return;
			}
			long now = System.currentTimeMillis();
			// Copying the keys lets handles be added or removed while a round runs.
			for (Integer handle : clients.keySet().toArray(new Integer[0]))
			{
				ClientInfo info = clients.get(handle);
				// The handle may have been removed since the copy.
				if (info != null && now - info.timestamp >= KEEP_ALIVE_INTERVAL)
				{
					try
					{
						keepAlive(handle);
					}
					catch (GXRemoteException e)
					{
						// the next round tries again
					}
				}
			}
		}
	}

	private static class ClientInfo
	{
		final boolean dynamicSession;
		/**
		 * Volatile because callers write it and the keep-alive thread reads it.
		 */
		volatile long timestamp = System.currentTimeMillis();

		ClientInfo(boolean dynamicSession)
		{
			this.dynamicSession = dynamicSession;
		}
	}
}
