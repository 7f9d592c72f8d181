package com.genexus.distributed.corba.client;

import static com.genexus.distributed.ClientTests.freePort;
import static com.genexus.distributed.ClientTests.reports;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.genexus.db.IRemoteServerDataStoreProvider;
import com.genexus.distributed.ApplicationServerConnectException;
import com.genexus.distributed.IRemoteProcedureWrapper;
import com.genexus.distributed.standin.CorbaAppServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class CorbaApplicationClientTest
{
	static int port;
	static CorbaAppServer server;
	static CorbaApplicationClient client;
	static int databases;

	/**
	 * Every CorbaApplicationClient built afterwards looks up the name service at this port, so
	 * this must run before the constructor, and a test that points it elsewhere must point it
	 * back.
	 */
	static void useNameService(int port)
	{
		System.setProperty("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
		System.setProperty("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
	}

	@BeforeAll
	static void start() throws Exception
	{
		// the client's own ORB listens on loopback too, and gives up soon when nothing listens
		System.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
		System.setProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts", "100:1000:100:500");
		port = freePort();
		server = new CorbaAppServer(port, "Office");
		useNameService(port);
		// The client asks for OFFICE while the server was started as Office, and every test needs
		// this lookup to succeed.
		client = new CorbaApplicationClient("", "OFFICE");
	}

	/**
	 * A new session, connected to a database of its own that has a table T.
	 */
	int session() throws Exception
	{
		int handle = client.getNewHandle("app", false);
		client.connect(handle, "db" + handle, "sa", "");
		run(handle, "CREATE TABLE T(V INT)", "");
		return handle;
	}

	/**
	 * Executes with the parameters as UTF-8 bytes and hands back the provider, so a query's rows
	 * can still be read with readNext.
	 */
	IRemoteServerDataStoreProvider run(int handle, String sql, String params)
	{
		IRemoteServerDataStoreProvider provider = client.getDataStoreProvider(sql, handle);
		provider.execute(params.getBytes(UTF_8));
		return provider;
	}

	static String text(byte[] bytes)
	{
		return new String(bytes, UTF_8);
	}

	@Test
	void findsTheServerByItsName() throws Exception
	{
		// An unknown name is an ApplicationServerConnectException, while a port with no name
		// service fails below it with COMM_FAILURE; the finally restores the port for the other
		// tests.
		assertThrows(ApplicationServerConnectException.class, () -> new CorbaApplicationClient("", "elsewhere"));
		useNameService(freePort());
		try
		{
			assertThrows(org.omg.CORBA.COMM_FAILURE.class, () -> new CorbaApplicationClient("", "office"));
		}
		finally
		{
			useNameService(port);
		}
	}

	@Test
	void sessionsConnectKeepAliveAndDisconnect(@TempDir Path dir) throws Exception
	{
		int handle = client.getNewHandle("app", false);
		client.connect(handle, "byname", "sa", "");
		Path file = Files.writeString(dir.resolve("db.properties"), "database=byfile\nuser=fileuser\npassword=pw\n");
		client.connect(handle, file.toString());
		// One handle holds both connections, and getDBUser picks one by database name; the user
		// comes back in upper case.
		assertEquals("SA", client.getDBUser(handle, "byname"));
		assertEquals("FILEUSER", client.getDBUser(handle, "byfile"));
		client.keepAlive(handle);
		client.disconnect(handle);
		// After disconnect the handle is gone: the call answers null and reports one error,
		// without retrying.
		assertEquals(1, reports(() -> assertNull(client.getDBUser(handle, "byname"))));
	}

	@Test
	void commitKeepsRowsAndRollbackDropsThem() throws Exception
	{
		int handle = session();
		run(handle, "INSERT INTO T VALUES(?)", "1");
		client.commit(handle, "db" + handle);
		run(handle, "INSERT INTO T VALUES(?)", "2");
		client.rollback(handle, "db" + handle);
		// Only the committed row is left, and readNext ends each row with a newline.
		assertEquals("1\n", text(run(handle, "SELECT V FROM T", "").readNext(10)));
	}

	@Test
	void remoteProceduresAnswerTheFunctionsResult() throws Exception
	{
		int handle = session();
		IRemoteProcedureWrapper upper = client.getRemoteProcedure("UPPER", handle);
		assertEquals("ABC", text(upper.execute_r("abc".getBytes(UTF_8))));
		upper.release();
		assertEquals(1, reports(() -> assertNull(client.getRemoteProcedure("NO_SUCH_FUNCTION", handle))));
	}

	@Test
	void dataStoreReadsRowsBlockByBlock() throws Exception
	{
		int handle = session();
		IRemoteServerDataStoreProvider insert = client.getDataStoreProvider("INSERT INTO T VALUES(?), (?), (?)", handle);
		// Parameters go one a line, and an update answers its row count as text.
		assertEquals("3", text(insert.execute("1\n2\n3".getBytes(UTF_8))));
		IRemoteServerDataStoreProvider select = client.getDataStoreProvider("SELECT V, V * 10 AS TEN FROM T ORDER BY V", handle);
		// A query answers its column labels, tab-separated, including the alias TEN.
		assertEquals("V\tTEN", text(select.execute(new byte[0])));
		// Three rows read two at a time: two, then one, then empty bytes once none are left.
		assertEquals("1\t10\n2\t20\n", text(select.readNext(2)));
		assertEquals("3\t30\n", text(select.readNext(2)));
		assertEquals("", text(select.readNext(2)));
		select.close(0);
		select.release();
		insert.release();
		assertEquals(1, reports(() -> assertNull(client.getDataStoreProvider("SELECT NOTHING FROM T", handle))));
	}

	@Test
	void serverInformation() throws Exception
	{
		int handle = session();
		assertEquals("SA", client.getDBUser(handle, "db" + handle));
		// The server's clock, in epoch milliseconds, must be within a minute of this one.
		assertTrue(Math.abs(client.getServerDateTime(handle, "db" + handle) - System.currentTimeMillis()) < 60000);
	}

	/**
	 * Nothing set travels as no properties and a missing key as null, though IDL strings and
	 * sequences can't be null.
	 */
	@Test
	void sessionSettings() throws Exception
	{
		int handle = client.getNewHandle("app", true);
		// Before setProperties, getProperties answers empty bytes rather than null.
		assertEquals("", text(client.getProperties(handle)));
		assertNull(client.getProperty(handle, "a"));
		client.setLocaleInfo(handle, "es_UY".getBytes(UTF_8));
		client.setProperties(handle, "a=1\nb=2\n".getBytes(UTF_8));
		assertEquals("a=1\nb=2\n", text(client.getProperties(handle)));
		assertEquals("2", client.getProperty(handle, "b"));
		assertNull(client.getProperty(handle, "c"));
	}

	@Test
	void serverErrorIsReportedOnceAndNotRetried() throws Exception
	{
		int handle = session();
		// A commit on a database the session never connected to is a server error: reported once,
		// not retried.
		assertEquals(1, reports(() -> client.commit(handle, "not-connected")));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void transportFailureIsRetriedTwiceThenGivenUp() throws Exception
	{
		int handle = session();
		server.stop();
		// the client's ORB drops its connection to the stopped server on a thread of its own; a
		// request that races it can fail inside the ORB with an exception that is no SystemException
		Thread.sleep(500);
		// A failed transport is tried three times, with one report each, and the call then answers
		// 0.
		assertEquals(3, reports(() -> assertEquals(0, client.getServerDateTime(handle, "db" + handle))));
	}
}
