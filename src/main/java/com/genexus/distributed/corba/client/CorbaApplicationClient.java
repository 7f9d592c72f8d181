/*
 * Client side of a CORBA application server: the constructor finds the remote server object
 * through a naming class loaded by reflection, and each method then forwards one call to that
 * object under a caller-supplied handle. Most methods share one retry loop. A CORBA system failure
 * goes to the error manager with mode 2, and the call runs again only when that report returns 1.
 * A server exception is reported once with mode 0 and not retried. Handle bookkeeping is
 * inherited: getNewHandle registers the handle, disconnect removes it, and every other method
 * except getRemoteProcedure refreshes its timestamp once the loop ends, whether or not the call
 * succeeded.
 */
package com.genexus.distributed.corba.client;

import com.genexus.ApplicationContext;
import com.genexus.ErrorManager;
import com.genexus.GXRemoteException;
import com.genexus.db.IRemoteServerDataStoreProvider;
import com.genexus.distributed.ApplicationServerConnectException;
import com.genexus.distributed.IRemoteProcedureWrapper;
import com.genexus.distributed.ORBClient;
import com.genexus.distributed.corba.interfaces.ICorbaApplicationServerSolis;

public class CorbaApplicationClient extends ORBClient {

	/**
	 * Set by the constructor from the naming lookup and shared by every forwarded call below.
	 */
	private ICorbaApplicationServerSolis appServer;

	/**
	 * The constructor loads this class by name, so the naming implementation is chosen at run time
	 * rather than at compile time.
	 */
	private final String cosNaming =
		"com.genexus.distributed.corba.client.CosNamingBind";
	private final String jndi = "com.genexus.distributed.corba.client.JNDIBind";

	/**
	 * Throws ApplicationServerConnectException if the naming class can't be loaded, instantiated
	 * or cast, or if bind throws it; serverName alone drives the lookup.
	 */
	public CorbaApplicationClient(String rootName, String serverName)
		throws ApplicationServerConnectException {

		appServer = null;
		INameService ns = null;
		try {
			// Any failure in loading, instantiating or casting is rewrapped with the cause's
			// message, so callers deal with a single exception type.
			Class nameService = Class.forName(cosNaming);
			ns = (INameService) nameService.newInstance();

		} catch (Exception e) {
			throw new ApplicationServerConnectException(
				"Can't create naming context " + e.getMessage());
		}
		appServer = ns.bind(serverName);

	}

	/**
	 * Asks the server for the named procedure and wraps it. Returns null when the server rejects
	 * the request or a system failure is not retried, and leaves the handle's timestamp untouched.
	 */
	public IRemoteProcedureWrapper getRemoteProcedure(
		String programName,
		int handle) {

		GXCorbaRemoteProcedureWrapper forwarder = null;
		// The flag is reset to true on each pass and set to false only to ask for another pass, so
		// the loop repeats while it is false.
		boolean retry = true;
		ErrorManager em = null;

		do {
			retry = true;
			try {

				forwarder =
					new GXCorbaRemoteProcedureWrapper(
						appServer,
						programName,
						handle);

			} catch (org.omg.CORBA.SystemException ex) {
				// The error manager is fetched at most once per call, however many retries follow.
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				// With mode 2 the error manager decides: a return of 1 means try again, and any
				// other value ends the loop with forwarder still null.
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".getRemoteProcedure(" + programName + ")",
						2)
					== 1
					) {
					retry = false;

				}
			} catch (com
				.genexus
				.distributed
				.corba
				.interfaces
				.GXCorbaApplicationServerException ex) {
				// A server exception leaves the flag true, so it is reported with mode 0 and the
				// loop ends with no retry.
				ApplicationContext
					.getInstance()
					.getErrorManager()
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".getRemoteProcedure(" + programName + ")",
						0);
			}
		} while (retry == false);

		return forwarder;

	}

	/**
	 * Only CORBA system failures from the provider constructor are retried; a server exception
	 * is reported once and leaves the result null.
	 */
	public IRemoteServerDataStoreProvider getDataStoreProvider(
		String selectStatement,
		int handle) {

		CorbaServerDataStoreProvider forwarder = null;
		boolean retry = true;
		ErrorManager em = null;

		do {
			retry = true;
			try {

				forwarder =
					new CorbaServerDataStoreProvider(
						appServer,
						selectStatement,
						handle);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				// Reports for this method carry the getRemoteForwardSupplier label, so search logs
				// under that name.
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".getRemoteForwardSupplier(" + selectStatement + ")",
						2)
					== 1
					) {
					retry = false;

				}

			} catch (com
				.genexus
				.distributed
				.corba
				.interfaces
				.GXCorbaApplicationServerException ex) {
				ApplicationContext
					.getInstance()
					.getErrorManager()
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".getRemoteForwardSupplier(" + selectStatement + ")",
						0);
			}
		} while (retry == false);

		// Runs even when forwarder is null, so a failed request still counts as activity for the
		// handle.
		updateTimestamp(handle);
		return forwarder;
	}

	public int getNewHandle(String uri, boolean inBackground) {
		// Holds -1 until the server answers, and error reports get that value. If a failure is not
		// retried, -1 is what gets registered and returned.
		int handle = -1;
		boolean retry = true;
		ErrorManager em = null;

		do {
			retry = true;
			try {

				// Only system failures are caught; any other exception from the server propagates
				// before addClient runs, so nothing is registered.
				handle = appServer.getNewHandle(uri, inBackground);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".getNewHandle",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);

		// Registers the handle with the inherited client bookkeeping, together with its background
		// flag.
		addClient(handle, inBackground);
		return handle;

	}
	/**
	 * Opens the handle's database session with explicit credentials; the /4 suffix in report
	 * labels tells this overload apart from the two-argument one.
	 */
	public void connect(
		int handle,
		String database,
		String userId,
		String password)
		throws GXRemoteException {
		boolean retry = true;
		ErrorManager em = null;

		do {
			retry = true;
			try {

				appServer.connect(
					handle,
					database,
					userId,
					password);

			} catch (
				com
					.genexus
					.distributed
					.corba
					.interfaces
					.GXCorbaApplicationServerException ex) {
				// Server-side connection failures are filed under runtimedb, while transport
				// failures below use runtimeappsrv.
				ApplicationContext
					.getInstance()
					.getErrorManager()
					.runtimeError(
						handle,
						ex,
						"runtimedb",
						getClass() + ".connect/4",
						0);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".connect/4",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);

		updateTimestamp(handle);

	}

	/**
	 * Same loop as the four-argument connect, but the server takes the connection settings from
	 * the named configuration file through connect2.
	 */
	public void connect(int handle, String configurationFile) throws GXRemoteException {
		boolean retry = true;
		ErrorManager em = null;

		do {
			retry = true;
			try {

				appServer.connect2(handle, configurationFile);

			} catch (
				com
					.genexus
					.distributed
					.corba
					.interfaces
					.GXCorbaApplicationServerException ex) {
				ApplicationContext
					.getInstance()
					.getErrorManager()
					.runtimeError(
						handle,
						ex,
						"runtimedb",
						getClass() + ".connect/2",
						0);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".connect/2",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);

		updateTimestamp(handle);
	}
	public void disconnect(int handle) {
		try {
			// System failures are ignored so that the local entry below is removed even when the
			// server could not be reached.
			appServer.disconnect(handle);

		} catch (org.omg.CORBA.SystemException ex) {}
		removeClient(handle);
	}

	/**
	 * Commits the handle's work on the given database, with reporting and retry as in connect.
	 */
	public void commit(int handle, String database) {

		boolean retry = true;
		ErrorManager em = null;

		do {
			retry = true;
			try {

				appServer.commit(handle, database);

			} catch (
				com
					.genexus
					.distributed
					.corba
					.interfaces
					.GXCorbaApplicationServerException ex) {
				ApplicationContext
					.getInstance()
					.getErrorManager()
					.runtimeError(
						handle,
						ex,
						"runtimedb",
						getClass() + ".commit",
						0);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".commit",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);

		updateTimestamp(handle);
	}
	/**
	 * Rolls back the handle's work on the given database, with the same reporting and retry as
	 * commit.
	 */
	public void rollback(int handle, String database) {
		boolean retry = true;
		ErrorManager em = null;

		do {
			retry = true;
			try {

				appServer.rollback(handle, database);

			} catch (
				com
					.genexus
					.distributed
					.corba
					.interfaces
					.GXCorbaApplicationServerException ex) {
				ApplicationContext
					.getInstance()
					.getErrorManager()
					.runtimeError(
						handle,
						ex,
						"runtimedb",
						getClass() + ".rollback",
						0);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".rollback",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);

		updateTimestamp(handle);
	}
	/**
	 * Transport failures are swallowed without a report or a retry, so the timestamp is refreshed
	 * even if the server was not reached.
	 */
	public void keepAlive(int handle) throws GXRemoteException {
		try {

			appServer.keepAlive(handle);

		} catch (org.omg.CORBA.SystemException ex) {}
		updateTimestamp(handle);
	}
	public String getDBUser(int handle, String uri) {
		boolean retry = true;
		ErrorManager em = null;
		// Stays null if the call fails and is not retried.
		String dbUser = null;

		do {
			retry = true;
			try {

				dbUser = appServer.getDBUser(handle, uri);

			} catch (
				com
					.genexus
					.distributed
					.corba
					.interfaces
					.GXCorbaApplicationServerException ex) {
				ApplicationContext
					.getInstance()
					.getErrorManager()
					.runtimeError(
						handle,
						ex,
						"runtimedb",
						getClass() + ".getDBUser",
						0);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".getDBUser",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);
		updateTimestamp(handle);

		return dbUser;

	}
	public long getServerDateTime(int handle, String uri) {
		boolean retry = true;
		ErrorManager em = null;
		// Stays 0 if the call fails and is not retried; otherwise it holds the server's long value
		// unchanged.
		long dateTime = 0;

		do {
			retry = true;
			try {

				dateTime = appServer.getServerDateTime(handle, uri);

			} catch (
				com
					.genexus
					.distributed
					.corba
					.interfaces
					.GXCorbaApplicationServerException ex) {
				ApplicationContext
					.getInstance()
					.getErrorManager()
					.runtimeError(
						handle,
						ex,
						"runtimedb",
						getClass() + ".getServerDateTime",
						0);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".getServerDateTime",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);
		updateTimestamp(handle);
		return dateTime;

	}
	/**
	 * Only system failures are caught here; the locale bytes are sent as given.
	 */
	public void setLocaleInfo(int handle, byte[] locale) {
		boolean retry = true;
		ErrorManager em = null;
		do {
			retry = true;
			try {

				appServer.setLocaleInfo(handle, locale);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".setLocaleInfo",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);
		updateTimestamp(handle);

	}

	/**
	 * Sends the serialized properties for the handle, retrying only on system failures that the
	 * error manager approves.
	 */
	public void setProperties(int handle, byte[] properties) {
		boolean retry = true;
		ErrorManager em = null;
		do {
			retry = true;
			try {

				appServer.setProperties(handle, properties);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".setProperties",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);
		updateTimestamp(handle);

	}

	/**
	 * Returns null if the call fails and is not retried.
	 */
	public byte[] getProperties(int handle) {
		byte[] properties = null;
		boolean retry = true;
		ErrorManager em = null;
		do {
			retry = true;
			try {

				properties = appServer.getProperties(handle);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".getProperties",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);
		updateTimestamp(handle);
		return properties;

	}

	/**
	 * Looks up one key on the server for this handle; the result stays null if the call fails and
	 * is not retried.
	 */
	public String getProperty(int handle, String key) {
		String property = null;
		boolean retry = true;
		ErrorManager em = null;
		do {
			retry = true;
			try {

				property = appServer.getProperty(handle, key);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
					.runtimeError(
						handle,
						ex,
						"runtimeappsrv",
						getClass() + ".getProperty",
						2)
					== 1
					) {
					retry = false;

				}

			}
		} while (retry == false);
		updateTimestamp(handle);
		return property;

	}

}
