package com.genexus.distributed.standin;

/**
 * STAND-IN, for tests and examples only: runs the stand-in application server by itself.
 * Arguments: the RMI port, the location it serves and, to serve it over CORBA too, the port of
 * the CORBA naming service.
 */
public class StandInServer
{
	/**
	 * Held here so that the collector never takes the exported objects and the JVM stays up.
	 */
	static Object rmi, corba;

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		rmi = new RmiAppServer(port, args[1]);
		System.out.println("Stand-in application server for " + args[1] + " on 127.0.0.1:" + port + " (RMI)");
		if (args.length > 2)
		{
			corba = new CorbaAppServer(Integer.parseInt(args[2]), args[1]);
			System.out.println("Stand-in application server for " + args[1] + " on 127.0.0.1:" + args[2] + " (CORBA)");
		}
		// serves until the process is stopped
		Thread.currentThread().join();
	}
}
