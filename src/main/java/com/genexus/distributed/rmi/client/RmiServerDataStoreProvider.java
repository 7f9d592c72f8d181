/*
 * Client-side data-store provider that forwards statement execution, block reads and closes to a
 * remote IRmiDataStoreProvider. The remote provider is either obtained from the application server
 * for a select statement, through the inner connect task run under executeWithPermissions, or
 * handed in directly. Each forwarding method repeats its call while the ErrorManager answers 1 to
 * a RemoteException; an application-server exception is reported and the method returns its
 * default.
 */
package com.genexus.distributed.rmi.client;

import com.genexus.ApplicationContext;
import com.genexus.ErrorManager;
import com.genexus.RunnableThrows;
import com.genexus.db.IRemoteServerDataStoreProvider;
import com.genexus.distributed.GXRmiApplicationServerException;
import com.genexus.distributed.rmi.interfaces.IRmiApplicationServer;
import com.genexus.distributed.rmi.interfaces.IRmiDataStoreProvider;
import com.genexus.platform.NativeFunctions;

import java.rmi.RemoteException;

/**
 * This server store provider calls to the RmiDataStoreProvider through RMI.
 */

public class RmiServerDataStoreProvider implements IRemoteServerDataStoreProvider
{

        /**
         * Remote provider that every method forwards to.
         */
        private IRmiDataStoreProvider supplier;
        /**
         * In the methods here, used only to tag error reports.
         */
        private int handle;

        public RmiServerDataStoreProvider(IRmiApplicationServer appServer,
                        String selectStatement, int handle) throws GXRmiApplicationServerException,
                        RemoteException
        {
                this.handle = handle;
                try
                {
                        // The lookup is wrapped in connect because executeWithPermissions takes a
                        // RunnableThrows; its returned Object is the remote provider.
                        supplier = (IRmiDataStoreProvider)NativeFunctions.getInstance().executeWithPermissions(new connect(appServer,handle,selectStatement),6);
                }
                catch (Exception e)
                {
                        // The generic Exception is narrowed back to the two declared checked types
                        // or to an unchecked one before being rethrown.
                        if (e instanceof GXRmiApplicationServerException)
                                throw (GXRmiApplicationServerException)e;
                        else if (e instanceof RemoteException)
                                throw (RemoteException)e;
                        else if (e instanceof RuntimeException)
                                throw (RuntimeException)e;
                }
        }

        /**
         * Wraps an already obtained remote provider without contacting the application server.
         */
        public RmiServerDataStoreProvider(IRmiDataStoreProvider supplier, int handle)
                        throws GXRmiApplicationServerException, RemoteException
        {
                this.handle = handle;
                this.supplier = supplier;
        }

        /**
         * Sends the parameter bytes and returns the server's reply, or null when the call fails
         * and is not retried.
         */
        public byte[] execute(byte[] params)
        {
        	ErrorManager errHan = null;
        	boolean doIt;
        	int action;
        	byte[] rc=null;
        	do
                {
                	doIt = true;
                	try
					{
						rc = supplier.execute(params);
					}
					catch (RemoteException e)
					{
						if(errHan==null) errHan = ApplicationContext.getInstance().getErrorManager();
						action = errHan.runtimeError(handle,e,"runtimeappsrv",this.getClass()+".getNextStream",2);
						if(action==1)	{
							// retry the call
							doIt=false;
						}
					}
					catch (GXRmiApplicationServerException e)
					{
						ApplicationContext.getInstance().getErrorManager().runtimeError(handle,e,"runtimeappsrv",this.getClass()+".getBlock",0);	
					}
                } while(!doIt);
		return rc;                 
		}

        /**
         * Requests the next block for size from the remote provider; null when the call fails and
         * is not retried.
         */
        public byte[] readNext(int size)
        {
        	ErrorManager errHan = null;
        	boolean doIt;
        	int action;
        	byte[] rc=null;
        	do
                {
                	doIt = true;
                	try
					{
						rc = supplier.readNext(size);
					}
					catch (RemoteException e)
					{
						if(errHan==null) errHan = ApplicationContext.getInstance().getErrorManager();
						action = errHan.runtimeError(handle,e,"runtimeappsrv",this.getClass()+".getNextStream",2);
						if(action==1)	{
							// retry the call
							doIt=false;
						}
					}
					catch (GXRmiApplicationServerException e)
					{
						ApplicationContext.getInstance().getErrorManager().runtimeError(handle,e,"runtimeappsrv",this.getClass()+".getNextStream",0);	
					}
                } while(!doIt);
		return rc;                 
                

        }
        /**
         * Closes statementID on the remote side using the same retry loop; nothing is returned.
         */
        public void close(int statementID)
        {
        	ErrorManager errHan = null;
        	boolean doIt;
        	int action;
        	do
                {
                	doIt = true;
                	try
					{
						 supplier.close(statementID);
					}
					catch (RemoteException e)
					{
						if(errHan==null) errHan = ApplicationContext.getInstance().getErrorManager();
						action = errHan.runtimeError(handle,e,"runtimeappsrv",this.getClass()+".remoteClose",2);
						if(action==1)	{
							// retry the call
							doIt=false;
						}
					}
					catch (GXRmiApplicationServerException e)
					{
						ApplicationContext.getInstance().getErrorManager().runtimeError(handle,e,"runtimeappsrv",this.getClass()+".remoteClose",0);	
					}
                } while(!doIt);
        }

        public void release()
        {
                // no local resources
        }
        /**
         * Captures the lookup arguments so the remote call can run inside executeWithPermissions;
         * run returns the provider the application server gives for name and handle.
         */
        class connect implements RunnableThrows {
        	
    		private String name;
    		private IRmiApplicationServer appServer;
    		private int handle;
    		public connect(IRmiApplicationServer appServer, int handle, String name) {
				this.appServer=appServer;
				this.handle=handle;
				this.name=name;
			}
    		
    		public Object run() throws Exception {
    			return appServer.getDataStoreProvider(name,handle);
 			}
    	}

}
