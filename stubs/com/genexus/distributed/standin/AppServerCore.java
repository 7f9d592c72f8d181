package com.genexus.distributed.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * STAND-IN, for tests and examples only: the protocol-free core of a small application server
 * that plays the real one, which is another program. It holds the sessions and does their
 * database work on in-memory H2 databases. Server errors are raised as E, which each face
 * (RmiAppServer, CorbaAppServer) chooses.
 */
public class AppServerCore<E extends Exception>
{
	private final Function<String, E> error;
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger lastHandle = new AtomicInteger();

	public AppServerCore(Function<String, E> error)
	{
		this.error = error;
	}

	static class Session
	{
		final Map<String, Connection> connections = new HashMap<>();
		Connection current;
		byte[] locale;
		byte[] properties;
		long lastKeepAlive;
	}

	public int getNewHandle(String name, boolean dynamic)
	{
		int handle = lastHandle.incrementAndGet();
		sessions.put(handle, new Session());
		return handle;
	}

	private Session session(int handle) throws E
	{
		Session s = sessions.get(handle);
		if (s == null)
		{
			throw error.apply("Unknown handle " + handle);
		}
		return s;
	}

	private E error(SQLException e)
	{
		return error.apply(e.getMessage());
	}

	public void connect(int handle, String database, String user, String password) throws E
	{
		Session s = session(handle);
		try
		{
			Connection c = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", user, password);
			c.setAutoCommit(false);
			s.connections.put(database, c);
			s.current = c;
		}
		catch (SQLException e)
		{
			throw error(e);
		}
	}

	/**
	 * The text names a properties file with the keys database, user and password.
	 */
	public void connect(int handle, String configurationFile) throws E
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(configurationFile))
		{
			p.load(in);
		}
		catch (IOException e)
		{
			throw error.apply("Can't read " + configurationFile + ": " + e.getMessage());
		}
		connect(handle, p.getProperty("database"), p.getProperty("user"), p.getProperty("password"));
	}

	public void disconnect(int handle)
	{
		Session s = sessions.remove(handle);
		if (s != null)
		{
			for (Connection c : s.connections.values())
			{
				try
				{
					c.close();
				}
				catch (SQLException e)
				{
				}
			}
		}
	}

	public void keepAlive(int handle)
	{
		Session s = sessions.get(handle);
		if (s != null)
		{
			s.lastKeepAlive = System.currentTimeMillis();
		}
	}

	private Connection connection(int handle, String database) throws E
	{
		Connection c = session(handle).connections.get(database);
		if (c == null)
		{
			throw error.apply("Handle " + handle + " is not connected to " + database);
		}
		return c;
	}

	public void commit(int handle, String database) throws E
	{
		try
		{
			connection(handle, database).commit();
		}
		catch (SQLException e)
		{
			throw error(e);
		}
	}

	public void rollback(int handle, String database) throws E
	{
		try
		{
			connection(handle, database).rollback();
		}
		catch (SQLException e)
		{
			throw error(e);
		}
	}

	private Object queryValue(int handle, String database, String sql) throws E
	{
		try (ResultSet rs = connection(handle, database).createStatement().executeQuery(sql))
		{
			rs.next();
			return rs.getObject(1);
		}
		catch (SQLException e)
		{
			throw error(e);
		}
	}

	public String getDBUser(int handle, String database) throws E
	{
		return (String) queryValue(handle, database, "SELECT CURRENT_USER");
	}

	public long getServerDateTime(int handle, String database) throws E
	{
		return ((java.time.OffsetDateTime) queryValue(handle, database, "SELECT CURRENT_TIMESTAMP")).toInstant().toEpochMilli();
	}

	public void setLocaleInfo(int handle, byte[] locale)
	{
		Session s = sessions.get(handle);
		if (s != null)
		{
			s.locale = locale;
		}
	}

	public void setProperties(int handle, byte[] properties)
	{
		Session s = sessions.get(handle);
		if (s != null)
		{
			s.properties = properties;
		}
	}

	public byte[] getProperties(int handle)
	{
		Session s = sessions.get(handle);
		return s == null ? null : s.properties;
	}

	/**
	 * Reads the kept properties bytes as java.util.Properties text.
	 */
	public String getProperty(int handle, String key)
	{
		byte[] bytes = getProperties(handle);
		if (bytes == null)
		{
			return null;
		}
		Properties p = new Properties();
		try
		{
			p.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
		}
		catch (IOException e)
		{
			return null;
		}
		return p.getProperty(key);
	}

	private PreparedStatement prepare(int handle, String sql) throws E
	{
		Connection c = session(handle).current;
		if (c == null)
		{
			throw error.apply("Handle " + handle + " is not connected");
		}
		try
		{
			return c.prepareStatement(sql);
		}
		catch (SQLException e)
		{
			throw error(e);
		}
	}

	private static void closeStatement(PreparedStatement statement)
	{
		try
		{
			statement.close();
		}
		catch (SQLException e)
		{
		}
	}

	/**
	 * A procedure that runs the database function of that name on the session's connection.
	 */
	public Procedure getRemoteProcedure(String name, int handle) throws E
	{
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]*"))
		{
			throw error.apply("Not a procedure name: " + name);
		}
		return new Procedure(prepare(handle, "SELECT " + name + "(?)"));
	}

	public class Procedure
	{
		private final PreparedStatement statement;

		Procedure(PreparedStatement statement)
		{
			this.statement = statement;
		}

		/**
		 * Answers the function's result for the message, both as UTF-8 text.
		 */
		public synchronized byte[] execute(byte[] message) throws E
		{
			try
			{
				statement.setString(1, new String(message, StandardCharsets.UTF_8));
				try (ResultSet rs = statement.executeQuery())
				{
					rs.next();
					return String.valueOf(rs.getObject(1)).getBytes(StandardCharsets.UTF_8);
				}
			}
			catch (SQLException e)
			{
				throw error(e);
			}
		}

		public void release()
		{
			closeStatement(statement);
		}
	}

	/**
	 * A cursor for the statement as given, on the session's connection; values come only as
	 * parameters.
	 */
	public Cursor getDataStoreProvider(String statement, int handle) throws E
	{
		return new Cursor(prepare(handle, statement));
	}

	public class Cursor
	{
		private final PreparedStatement statement;
		private ResultSet rows;

		Cursor(PreparedStatement statement)
		{
			this.statement = statement;
		}

		/**
		 * The params are UTF-8 text, one parameter a line. Answers the update count or, for a
		 * query, the column labels, tab-separated.
		 */
		public synchronized byte[] execute(byte[] params) throws E
		{
			try
			{
				close(0);
				if (params != null && params.length > 0)
				{
					String[] values = new String(params, StandardCharsets.UTF_8).split("\n", -1);
					for (int i = 0; i < values.length; i++)
					{
						statement.setString(i + 1, values[i]);
					}
				}
				StringBuilder answer = new StringBuilder();
				if (statement.execute())
				{
					rows = statement.getResultSet();
					ResultSetMetaData meta = rows.getMetaData();
					for (int i = 1; i <= meta.getColumnCount(); i++)
					{
						answer.append(i > 1 ? "\t" : "").append(meta.getColumnLabel(i));
					}
				}
				else
				{
					answer.append(statement.getUpdateCount());
				}
				return answer.toString().getBytes(StandardCharsets.UTF_8);
			}
			catch (SQLException e)
			{
				throw error(e);
			}
		}

		/**
		 * The next at most size rows, one a line and tab-separated; empty after the last row.
		 */
		public synchronized byte[] readNext(int size) throws E
		{
			StringBuilder answer = new StringBuilder();
			try
			{
				for (int n = 0; rows != null && n < size && rows.next(); n++)
				{
					int columns = rows.getMetaData().getColumnCount();
					for (int i = 1; i <= columns; i++)
					{
						answer.append(i > 1 ? "\t" : "").append(rows.getString(i));
					}
					answer.append('\n');
				}
			}
			catch (SQLException e)
			{
				throw error(e);
			}
			return answer.toString().getBytes(StandardCharsets.UTF_8);
		}

		public synchronized void close(int statementID) throws E
		{
			try
			{
				if (rows != null)
				{
					rows.close();
					rows = null;
				}
			}
			catch (SQLException e)
			{
				throw error(e);
			}
		}

		public void release()
		{
			closeStatement(statement);
		}
	}
}
