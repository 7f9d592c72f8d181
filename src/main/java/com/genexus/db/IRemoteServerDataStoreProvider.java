package com.genexus.db;

/**
 * A data store cursor served by the application server.
 */
public interface IRemoteServerDataStoreProvider
{
	/**
	 * Unlike IRmiDataStoreProvider, these methods declare no checked exceptions.
	 */
	byte[] execute(byte[] params);

	byte[] readNext(int size);

	void close(int statementID);

	void release();
}
