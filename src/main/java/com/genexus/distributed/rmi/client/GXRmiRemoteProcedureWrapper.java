/*
 * Wraps the remote procedure stub that the RMI application server returns for a name and handle.
 * execute_r forwards each message to that stub and asks an ErrorManager whether to repeat a call
 * that failed in transport.
 */
package com.genexus.distributed.rmi.client;

import com.genexus.ApplicationContext;
import com.genexus.ErrorManager;
import com.genexus.distributed.GXRmiApplicationServerException;
import com.genexus.distributed.IRemoteProcedureWrapper;
import com.genexus.distributed.rmi.interfaces.IGXRemoteRmi;
import com.genexus.distributed.rmi.interfaces.IRmiApplicationServer;

import java.rmi.RemoteException;

/**
 * Client proxy for one remote procedure bound to a connection handle, over RMI.
 */
public class GXRmiRemoteProcedureWrapper implements IRemoteProcedureWrapper
{
	private IGXRemoteRmi procedure;
	private int handle;

	public GXRmiRemoteProcedureWrapper(IRmiApplicationServer appServer, String name, int handle) throws GXRmiApplicationServerException, RemoteException
	{
		procedure = appServer.getRemoteProcedure(name, handle);
		this.handle = handle;
	}

	public byte[] execute_r(byte[] message)
	{
		byte[] rc = null;
		boolean doIt;
		// Made once per execute_r call, so its retry count spans the whole loop. With maxRetries
		// 2, a call that keeps failing runs three times, the third answer of 0 ends the loop, and
		// null is returned.
		ErrorManager errHan = null;
		int action;

		do
		{
			doIt = true;
			try
			{
				rc = procedure.execute(message);
			}
			catch (RemoteException e)
			{
				if (errHan == null)
				{
					errHan = ApplicationContext.getInstance().getErrorManager();
				}
				action = errHan.runtimeError(handle, e, "runtimeappsrv", this.getClass() + ".execute", 2);
				if (action == 1)
				{
					// retry the call
					doIt = false;
				}
			}
		}
		while (!doIt);
		return rc;
	}

	/**
	 * A RemoteException is ignored: the server drops the procedure with the session anyway.
	 */
	public void release()
	{
		try
		{
			procedure.release();
		}
		catch (RemoteException e)
		{
		}
	}
}
