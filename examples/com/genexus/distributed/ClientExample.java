/*
 * Starts an application server in this JVM on a local port and drives one session through the
 * ORBClient calls, printing each answer. It uses RMI by default, or CORBA when the first argument
 * is corba. Every call after getNewHandle takes the handle that call returns, so the order is
 * fixed: handle, connect, session settings, a remote procedure, data store cursors, then
 * disconnect. Text goes to the server as UTF-8 bytes through utf8 and comes back through text.
 */
package com.genexus.distributed;

import com.genexus.db.IRemoteServerDataStoreProvider;
import com.genexus.distributed.corba.client.CorbaApplicationClient;
import com.genexus.distributed.rmi.client.RmiApplicationClient;
import com.genexus.distributed.standin.CorbaAppServer;
import com.genexus.distributed.standin.RmiAppServer;

import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in application server and goes through a client's jobs against it, printing
 * what comes back. Argument: rmi (the default) or corba.
 */
public class ClientExample
{
	static byte[] utf8(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String text(byte[] b)
	{
		// A null answer stays null, so printing it shows the word null rather than failing.
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception
	{
		ORBClient client;
		// Any first argument other than corba, or none at all, selects RMI.
		if (args.length > 0 && args[0].equals("corba"))
		{
			new CorbaAppServer(1050, "example");
			System.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
			System.setProperty("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
			System.setProperty("org.omg.CORBA.ORBInitialPort", "1050");
			client = new CorbaApplicationClient("", "example");
		}
		else
		{
			new RmiAppServer(1099, "example");
			client = new RmiApplicationClient("127.0.0.1:1099", "example");
		}

		int handle = client.getNewHandle("example", false);
		client.connect(handle, "example", "sa", "secret");
		client.keepAlive(handle);
		System.out.println("handle " + handle + ", database user " + client.getDBUser(handle, "example")
				+ ", server time " + new java.util.Date(client.getServerDateTime(handle, "example")));

		client.setLocaleInfo(handle, utf8("en_US"));
		client.setProperties(handle, utf8("language=English\ncurrency=USD\n"));
		System.out.println("property currency = " + client.getProperty(handle, "currency"));

		IRemoteProcedureWrapper upper = client.getRemoteProcedure("UPPER", handle);
		System.out.println("UPPER(hello) = " + text(upper.execute_r(utf8("hello"))));
		upper.release();

		client.getDataStoreProvider("CREATE TABLE CUSTOMER(ID INT, NAME VARCHAR)", handle).execute(new byte[0]);
		IRemoteServerDataStoreProvider insert = client.getDataStoreProvider("INSERT INTO CUSTOMER VALUES(?, ?)", handle);
		insert.execute(utf8("1\nAda"));
		// Committing between the two inserts means the rollback can undo only the second row.
		client.commit(handle, "example");
		insert.execute(utf8("2\nBob"));
		client.rollback(handle, "example");
		IRemoteServerDataStoreProvider select = client.getDataStoreProvider("SELECT ID, NAME FROM CUSTOMER", handle);
		System.out.println("columns: " + text(select.execute(new byte[0])));
		System.out.print("rows after commit and rollback:\n" + text(select.readNext(10)));
		select.close(0);
		select.release();

		client.disconnect(handle);
		// Ends the JVM even though the server started above is never stopped.
		System.exit(0);
	}
}
