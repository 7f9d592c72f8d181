package com.genexus;

import java.applet.Applet;
import java.util.Properties;

/**
 * Where the client runs: its applet, if any, and its ORB settings.
 */
public class Application
{
	/**
	 * The applet the client runs in, or null when it runs as an application, as this library
	 * does: nothing here starts it inside an applet.
	 */
	public static Applet getApplet()
	{
		return null;
	}

	/**
	 * The ORB settings are the system properties, such as org.omg.CORBA.ORBInitialHost and
	 * org.omg.CORBA.ORBInitialPort.
	 */
	public static Properties getORBProperties()
	{
		// The live Properties object is returned, so System.setProperty calls made before the ORB
		// starts reach it.
		return System.getProperties();
	}
}
