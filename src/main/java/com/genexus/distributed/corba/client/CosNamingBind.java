/*
 * Finds the application server through the CORBA naming service. bind starts an ORB, resolves the
 * root naming context, looks up an entry built from the address and narrows it to the server
 * interface, all inside executeWithPermissions.
 */
package com.genexus.distributed.corba.client;

import com.genexus.distributed.ApplicationServerConnectException;
import com.genexus.distributed.corba.interfaces.ICorbaApplicationServerSolis;
import com.genexus.distributed.corba.interfaces.ICorbaApplicationServerSolisHelper;
import com.genexus.platform.NativeFunctions;

import org.omg.CosNaming.NameComponent;

class CosNamingBind implements INameService {
	protected ApplicationServerConnectException ex;
	protected String _address;
	protected ICorbaApplicationServerSolis appServer;

	public ICorbaApplicationServerSolis bind(String address)
		throws ApplicationServerConnectException {
		// Kept in a field so that the anonymous task can read it.
		this._address = address;
		NativeFunctions.getInstance().executeWithPermissions(new Runnable() {
			public void run() {
				try {
					org.omg.CORBA.ORB orb;
					// Inside an applet the ORB is initialised from the applet; otherwise it starts
					// with no command-line arguments. Both paths use the application's ORB
					// properties.
					if (com.genexus.Application.getApplet() != null)
						orb =
							org.omg.CORBA.ORB.init(
								com.genexus.Application.getApplet(),
								com.genexus.Application.getORBProperties());
					else
						orb =
							org.omg.CORBA.ORB.init(
								(String[]) null,
								com.genexus.Application.getORBProperties());

					org
						.omg
						.CosNaming
						.NamingContext namingContext =
						org
							.omg
							.CosNaming
							.NamingContextHelper
							.narrow(
							orb.resolve_initial_references("NameService"));

					
					// For address Prod the entry looked up is prod/GXApplicationServerSolis, with
					// kind appserver.
					String appName = _address.toLowerCase() + "/GXApplicationServerSolis";

					NameComponent names[] =
						new NameComponent[] { new NameComponent(appName, "appserver") };

					org.omg.CORBA.Object apps = namingContext.resolve(names);
					appServer = ICorbaApplicationServerSolisHelper.narrow(apps);

				} catch (org.omg.CORBA.UserException ex) {
					// run cannot throw a checked exception, so the failure is stored here and
					// thrown by bind after the task returns.
					CosNamingBind.this.ex =
						new ApplicationServerConnectException(
							"UserException " + ex.getMessage());
				}
			}

		}, 6);

		if (this.ex != null)
			throw this.ex;
		return appServer;

	}

}
