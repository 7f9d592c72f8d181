package com.genexus;

/**
 * Checked exception declared by the remote session calls of the application clients.
 */
public class GXRemoteException extends Exception
{
}
