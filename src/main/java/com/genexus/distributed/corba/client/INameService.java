package com.genexus.distributed.corba.client;

import com.genexus.distributed.ApplicationServerConnectException;
import com.genexus.distributed.corba.interfaces.ICorbaApplicationServerSolis;

/**
 * Finds the application server that serves an address.
 */
public interface INameService
{
	/**
	 * A server that cannot be found or reached is reported by exception.
	 */
	ICorbaApplicationServerSolis bind(String address) throws ApplicationServerConnectException;
}
