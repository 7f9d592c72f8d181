package com.genexus.distributed.rmi.client;

import static com.genexus.distributed.ClientTests.freePort;
import static com.genexus.distributed.ClientTests.reports;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.genexus.GXRemoteException;
import com.genexus.db.IRemoteServerDataStoreProvider;
import com.genexus.distributed.ApplicationServerConnectException;
import com.genexus.distributed.ORBClient;
import com.genexus.distributed.rmi.interfaces.IRmiApplicationServer;
import com.genexus.distributed.standin.RmiAppServer;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RmiApplicationClientTest
{
	static int port;
	static RmiAppServer server;
	static RmiApplicationClient client;

	static byte[] utf8(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String text(byte[] b)
	{
		return new String(b, StandardCharsets.UTF_8);
	}

	@BeforeAll
	static void start() throws Exception
	{
		port = freePort();
		server = new RmiAppServer(port, "app");
		client = new RmiApplicationClient("127.0.0.1:" + port, "app");
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/**
	 * Every session connects as sa with password pw; the wrong-password check in
	 * sessionsConnectKeepAliveAndDisconnect relies on pw being the right password for its
	 * database.
	 */
	int session(String database) throws Exception
	{
		int handle = client.getNewHandle("app", false);
		client.connect(handle, database, "sa", "pw");
		return handle;
	}

	IRemoteServerDataStoreProvider run(int handle, String sql, String params)
	{
		IRemoteServerDataStoreProvider provider = client.getDataStoreProvider(sql, handle);
		provider.execute(utf8(params));
		return provider;
	}

	@Test
	void findsTheServerByLocation() throws Exception
	{
		assertTrue(session("find") > 0);
		assertThrows(ApplicationServerConnectException.class, () -> new RmiApplicationClient("127.0.0.1:" + port, "other"));
		// Both a wrong name and a port with nothing listening surface as
		// ApplicationServerConnectException.
		assertThrows(ApplicationServerConnectException.class, () -> new RmiApplicationClient("127.0.0.1:" + freePort(), "app"));
	}

	@Test
	void sessionsConnectKeepAliveAndDisconnect(@TempDir Path dir) throws Exception
	{
		int first = session("sessions");
		int second = client.getNewHandle("app", true);
		Path file = dir.resolve("db.properties");
		Files.writeString(file, "database=sessions\nuser=sa\npassword=pw\n");
		// The second handle reaches the same database through a properties file.
		client.connect(second, file.toString());
		assertEquals("SA", client.getDBUser(second, "sessions"));
		client.keepAlive(second);
		client.disconnect(second);
		assertNull(client.getDBUser(second, "sessions"));
		// Disconnecting the second handle leaves the first handle's connection to the same
		// database working.
		assertEquals("SA", client.getDBUser(first, "sessions"));
		// a wrong password is a server error, and the session stays unconnected
		int third = client.getNewHandle("app", false);
		assertEquals(1, reports(() -> client.connect(third, "sessions", "sa", "wrong")));
		assertNull(client.getDBUser(third, "sessions"));
	}

	@Test
	void commitKeepsRowsAndRollbackDropsThem() throws Exception
	{
		int handle = session("tx");
		run(handle, "CREATE TABLE T(V VARCHAR)", "");
		run(handle, "INSERT INTO T VALUES(?)", "kept");
		client.commit(handle, "tx");
		run(handle, "INSERT INTO T VALUES(?)", "dropped");
		client.rollback(handle, "tx");
		// Only the committed row is read back.
		assertEquals("kept\n", text(run(handle, "SELECT V FROM T", "").readNext(10)));
	}

	@Test
	void remoteProceduresAnswerTheFunctionsResult() throws Exception
	{
		int handle = session("proc");
		// execute_r passes the UTF-8 argument to the database function and answers its result.
		assertEquals("ABC", text(client.getRemoteProcedure("UPPER", handle).execute_r(utf8("abc"))));
		assertEquals(1, reports(() -> assertNull(client.getRemoteProcedure("NO_SUCH_FUNCTION", handle))));
	}

	@Test
	void dataStoreReadsRowsBlockByBlock() throws Exception
	{
		int handle = session("store");
		// A statement that is no query answers its update count, which is 0 for CREATE TABLE.
		assertEquals("0", text(client.getDataStoreProvider("CREATE TABLE T(ID INT, NAME VARCHAR)", handle).execute(new byte[0])));
		IRemoteServerDataStoreProvider insert = client.getDataStoreProvider("INSERT INTO T VALUES(?, ?)", handle);
		// Two parameters travel as two lines of one UTF-8 text.
		assertEquals("1", text(insert.execute(utf8("1\none"))));
		assertEquals("1", text(insert.execute(utf8("2\ntwo"))));
		IRemoteServerDataStoreProvider select = client.getDataStoreProvider("SELECT ID, NAME FROM T ORDER BY ID", handle);
		assertEquals("ID\tNAME", text(select.execute(new byte[0])));
		// readNext(1) answers one row per call, tab-separated and newline-ended, then empty bytes
		// after the last row.
		assertEquals("1\tone\n", text(select.readNext(1)));
		assertEquals("2\ttwo\n", text(select.readNext(1)));
		assertEquals("", text(select.readNext(1)));
		select.close(0);
		select.release();
		// A server proxy that throws SecurityException from every method shows that the provider
		// calls the server in its constructor and lets an unchecked exception through instead of
		// reporting it.
		IRmiApplicationServer failing = (IRmiApplicationServer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRmiApplicationServer.class }, (proxy, method, args) -> { throw new SecurityException(); });
		assertThrows(SecurityException.class, () -> new RmiServerDataStoreProvider(failing, "SELECT 1", handle));
	}

	@Test
	void serverInformation() throws Exception
	{
		int handle = session("info");
		assertEquals("SA", client.getDBUser(handle, "info"));
		assertTrue(Math.abs(client.getServerDateTime(handle, "info") - System.currentTimeMillis()) < 60000);
	}

	@Test
	void sessionSettings() throws Exception
	{
		int handle = client.getNewHandle("app", false);
		client.setLocaleInfo(handle, utf8("en_US"));
		client.setProperties(handle, utf8("a=1\nb=2\n"));
		// getProperties answers the very bytes that were set.
		assertArrayEquals(utf8("a=1\nb=2\n"), client.getProperties(handle));
		assertEquals("2", client.getProperty(handle, "b"));
		assertNull(client.getProperty(handle, "c"));
	}

	@Test
	void idleHandlesAreKeptAliveAndRemovedOnesAreNot() throws Exception
	{
		// The set is concurrent because the client, not this test, calls keepAlive while the test
		// thread sleeps.
		final Set<Integer> pinged = ConcurrentHashMap.newKeySet();
		RmiApplicationClient pinging = new RmiApplicationClient("127.0.0.1:" + port, "app")
		{
			public void keepAlive(int handle) throws GXRemoteException
			{
				pinged.add(handle);
				super.keepAlive(handle);
			}
		};
		long interval = ORBClient.KEEP_ALIVE_INTERVAL;
		// The interval is lowered to 50 ms so several rounds fit in the 400 ms sleep; the finally
		// restores it, since every client sees this static field.
		ORBClient.KEEP_ALIVE_INTERVAL = 50;
		try
		{
			int idle = pinging.getNewHandle("app", false);
			int removed = pinging.getNewHandle("app", false);
			pinging.disconnect(removed);
			Thread.sleep(400);
			// A handle still open is pinged, and one already disconnected never is.
			assertTrue(pinged.contains(idle));
			assertFalse(pinged.contains(removed));
		}
		finally
		{
			ORBClient.KEEP_ALIVE_INTERVAL = interval;
		}
	}

	@Test
	void serverErrorIsReportedOnceAndNotRetried() throws Exception
	{
		int handle = session("errors");
		// A commit to a database the session never connected to is reported once and not retried.
		assertEquals(1, reports(() -> client.commit(handle, "not-connected")));
	}

	@Test
	void transportFailureIsRetriedTwiceThenGivenUp() throws Exception
	{
		int otherPort = freePort();
		// This server is separate, so stopping it doesn't take the shared server away from the
		// other tests.
		RmiAppServer other = new RmiAppServer(otherPort, "app");
		RmiApplicationClient otherClient = new RmiApplicationClient("127.0.0.1:" + otherPort, "app");
		int handle = otherClient.getNewHandle("app", false);
		otherClient.connect(handle, "transport", "sa", "pw");
		other.stop();
		// After the server stops, the call is tried three times with one report each and then
		// answers 0.
		assertEquals(3, reports(() -> assertEquals(0, otherClient.getServerDateTime(handle, "transport"))));
	}
}
