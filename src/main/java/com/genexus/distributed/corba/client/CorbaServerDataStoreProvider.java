/*
 * Client proxy for a server-side data store provider. The first constructor fetches the remote
 * provider for a select statement through a permission-wrapped lookup, and the methods then
 * forward statement execution, reads, closes and release to it. execute, readNext and close use
 * the same retry loop as the application client: after a CORBA system failure they repeat only
 * when the error manager returns 1, and a server exception is reported once. release has no error
 * handling.
 */
package com.genexus.distributed.corba.client;

import com.genexus.ApplicationContext;
import com.genexus.ErrorManager;
import com.genexus.RunnableThrows;
import com.genexus.db.IRemoteServerDataStoreProvider;
import com.genexus.distributed.corba.interfaces.GXCorbaApplicationServerException;
import com.genexus.distributed.corba.interfaces.ICorbaApplicationServerSolis;
import com.genexus.distributed.corba.interfaces.ICorbaDataStoreProvider;
import com.genexus.platform.NativeFunctions;

public class CorbaServerDataStoreProvider
	implements IRemoteServerDataStoreProvider {
	/**
	 * Remote provider that every method forwards to; the handle field is used only to tag error
	 * reports.
	 */
	private ICorbaDataStoreProvider supplier;
	private int handle;

	/**
	 * Server exceptions and runtime failures escape, CORBA system exceptions among them, so the
	 * caller can report them and its retry loop can see the system ones.
	 */
	public CorbaServerDataStoreProvider(ICorbaApplicationServerSolis as, String selectStatement, int handle)
		throws GXCorbaApplicationServerException {
		this.handle = handle;
		try {
			// The connect task below does the remote lookup inside executeWithPermissions, and its
			// result is cast to the provider type.
			supplier = (ICorbaDataStoreProvider) NativeFunctions
					.getInstance()
					.executeWithPermissions(new connect(as, handle, selectStatement), 6);
		} catch (Exception re) {
			// Runtime and server exceptions are rethrown with their own types so that the caller's
			// catch clauses, including the one for CORBA system exceptions, still match.
			if (re instanceof RuntimeException)
				throw (RuntimeException) re;
			if (re instanceof GXCorbaApplicationServerException)
				throw (GXCorbaApplicationServerException) re;
		}
	}

	/**
	 * Wraps a provider that is already known, with no remote lookup.
	 */
	public CorbaServerDataStoreProvider(
			ICorbaDataStoreProvider supplier, int handle) {
		this.handle = handle;
		this.supplier = supplier;
	}

	public byte[] execute(byte[] message) {

		boolean retry = true;
		// Stays null if the call fails and is not retried.
		byte[] rc = null;
		ErrorManager em = null;

		do {
			retry = true;
			try {

				rc = supplier.execute(message);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em.runtimeError(handle, ex, "runtimeappsrv", getClass()
						+ ".execute", 2) == 1) {
					retry = false;

				}

			} catch (com.genexus.distributed.corba.interfaces.GXCorbaApplicationServerException ex) {
				// A server exception ends the loop after one report; readNext and close use the
				// same getBlock label.
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, ex,
						"runtimeappsrv", getClass() + ".getBlock", 0);
			}
		} while (retry == false);
		return rc;
	}

	/**
	 * Reads the next block of the given size from the remote provider, with the same retry rules;
	 * returns null if it fails and is not retried.
	 */
	public byte[] readNext(int size) {
		byte[] ret = null;
		boolean retry = true;
		ErrorManager em = null;
		do {
			retry = true;
			try {

				ret = supplier.readNext(size);

			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em
						.runtimeError(handle, ex, "runtimeappsrv", getClass()
								+ ".getNextStream", 2) == 1) {
					retry = false;
				}
			} catch (com.genexus.distributed.corba.interfaces.GXCorbaApplicationServerException ex) {
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, ex,
						"runtimeappsrv", getClass() + ".getBlock", 0);
			}
		} while (retry == false);

		return ret;
	}

	/**
	 * Closes the given statement on the server, retrying only after system failures that the error
	 * manager approves.
	 */
	public void close(int statementID) {
		boolean retry = true;
		ErrorManager em = null;
		do {
			retry = true;
			try {
				supplier.close(statementID);
			} catch (org.omg.CORBA.SystemException ex) {
				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em.runtimeError(handle, ex, "runtimeappsrv", getClass()
						+ ".remoteClose", 2) == 1) {
					retry = false;
				}
			} catch (com.genexus.distributed.corba.interfaces.GXCorbaApplicationServerException ex) {
				ApplicationContext.getInstance().getErrorManager().runtimeError(handle, ex,
						"runtimeappsrv", getClass() + ".getBlock", 0);
			}
		} while (retry == false);
	}

	public void release() {
		// Forwarded directly with no catch, so any CORBA failure here reaches the caller.
		supplier.release();
	}

	/**
	 * Deferred lookup passed to executeWithPermissions; run returns the remote provider for the
	 * given statement and handle.
	 */
	class connect implements RunnableThrows {
		private String name;
		private ICorbaApplicationServerSolis appServer;
		private int handle;

		public connect(ICorbaApplicationServerSolis appServer, int handle, String name) {
			this.appServer = appServer;
			this.handle = handle;
			this.name = name;
		}

		/**
		 * Any exception thrown here comes back through executeWithPermissions to the outer
		 * constructor's catch.
		 */
		public Object run() throws Exception {
			return appServer.getDataStoreProvider(name, handle);
		}
	}
}
