/*
 * Client handle on one remote procedure. The constructor fetches it from the application server by
 * name and handle, execute_r forwards a message and returns the reply, and release frees the
 * remote object.
 */
package com.genexus.distributed.corba.client;

import com.genexus.ApplicationContext;
import com.genexus.ErrorManager;
import com.genexus.distributed.IRemoteProcedureWrapper;
import com.genexus.distributed.corba.interfaces.GXCorbaApplicationServerException;
import com.genexus.distributed.corba.interfaces.ICorbaApplicationServerSolis;
import com.genexus.distributed.corba.interfaces.IGXRemoteCorba;

public class GXCorbaRemoteProcedureWrapper implements IRemoteProcedureWrapper {
	private IGXRemoteCorba procedure;
	private int handle;

	public GXCorbaRemoteProcedureWrapper(
		ICorbaApplicationServerSolis as,
		String name,
		int handle)
		throws GXCorbaApplicationServerException {
		// A server exception from the lookup propagates to the caller, which reports it, so no
		// wrapper is built.
		procedure = as.getRemoteProcedure(name, handle);
		this.handle = handle;

	}

	/**
	 * Retries only after a CORBA system failure for which the error manager returns 1; returns
	 * null if a failure is not retried.
	 */
	public byte[] execute_r(byte[] message) {
		boolean retry = true;
		byte[] rc = null;
		ErrorManager em = null;

		do {
			retry = true;
			try {
				rc = procedure.execute(message);
			} catch (org.omg.CORBA.SystemException ex) {

				if (em == null)
					em = ApplicationContext.getInstance().getErrorManager();
				if (em.runtimeError(handle, ex, "runtimeappsrv", getClass()
						+ ".execute", 2) == 1) {
					retry = false;
				}
			}
		} while (retry == false);
		return rc;

	 }

	public void release() {
		 
		// Forwarded directly with no catch, so any CORBA failure here reaches the caller.
		procedure.release();
	}

}
