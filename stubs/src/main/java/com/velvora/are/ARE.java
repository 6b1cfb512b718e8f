/* Part of the stand-in for the absent com.velvora.are runtime: the runtime's entry point (are.xml, properties, tags, logs, services). */
package com.velvora.are;

import com.velvora.are.log.Log;
import com.velvora.are.metadata.DataSourceMetaData;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.JdbcConnection;
import com.velvora.are.util.conf.Attributes;
import com.velvora.are.util.conf.Configuration;
import com.velvora.are.util.conf.Node;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * The configuration is an XML file:
 * &lt;are&gt;&lt;properties&gt;&lt;property name value/&gt;&lt;/properties&gt;
 * &lt;dataSources&gt;&lt;dataSource name driver url user password/&gt;&lt;/dataSources&gt;
 * &lt;services&gt;&lt;service id class&gt;&lt;property name value/&gt;&lt;/service&gt;&lt;/services&gt;&lt;/are&gt;.
 * The ${...} tags of a data source's url are replaced when a connection is opened.
 * APP_HOME is the system property APP_HOME, else the working directory; CONFDIR is ${APP_HOME}/etc.
 */
public final class ARE {
	private static final Pattern TAG = Pattern.compile("\\$\\{([^${}]+)\\}");
	private static final Map<String, String> properties = new ConcurrentHashMap<String, String>();
	private static final Map<String, AREServiceStub> services = new ConcurrentHashMap<String, AREServiceStub>();
	/** name to {driver, url, user, password} */
	private static final Map<String, String[]> dataSources = new ConcurrentHashMap<String, String[]>();

	static {
		String home = System.getProperty("APP_HOME", new File("").getAbsolutePath());
		properties.put("APP_HOME", home);
		properties.put("CONFDIR", home + "/etc");
	}

	private ARE() {
	}

	/** Loads ${CONFDIR}/are.xml when it exists. */
	public static void init() {
		String file = replaceARETags("${CONFDIR}/are.xml");
		if (new File(file).isFile()) init(new String[] { file });
	}

	public static void init(String[] areConfigFiles) {
		for (String f : areConfigFiles) {
			try {
				Node root = Configuration.loadConfiguration(f).getRootNode();
				Node props = root.getChild("properties");
				if (props != null) {
					props.getProperties().forEach((k, v) -> properties.put(k, String.valueOf(v)));
				}
				Node xSources = root.getChild("dataSources");
				for (Node d : xSources == null ? List.<Node>of() : xSources.getChildren("dataSource")) {
					Attributes a = d.getAttributes();
					dataSources.put(a.getString("name"), new String[] { a.getString("driver"), a.getString("url"),
							a.getString("user") == null ? "" : a.getString("user"), a.getString("password") == null ? "" : a.getString("password") });
				}
				Node xServices = root.getChild("services");
				for (Node s : xServices == null ? List.<Node>of() : xServices.getChildren("service")) {
					String id = s.getAttributes().getString("id");
					AREServiceStub stub = new AREServiceStub(id);
					stub.setServiceClass(s.getAttributes().getString("class"));
					s.getProperties().forEach((k, v) -> stub.setProperty(k, String.valueOf(v)));
					services.put(id, stub);
				}
			} catch (AREException e) {
				getLog(ARE.class).error("ARE初始化失败：" + f, e);
			}
		}
	}

	public static Log getLog() {
		return getLog("com.velvora.are");
	}

	public static Log getLog(Class<?> c) {
		return new Slf4jLog(LoggerFactory.getLogger(c));
	}

	public static Log getLog(String name) {
		return new Slf4jLog(LoggerFactory.getLogger(name));
	}

	public static String getProperty(String name) {
		return properties.get(name);
	}

	public static String getProperty(String name, String defaultValue) {
		return properties.getOrDefault(name, defaultValue);
	}

	public static int getProperty(String name, int defaultValue) {
		String v = properties.get(name);
		return v == null ? defaultValue : Integer.parseInt(replaceARETags(v).trim());
	}

	public static void setProperty(String name, String value) {
		if (value == null) properties.remove(name);
		else properties.put(name, value);
	}

	/**
	 * Replaces each ${NAME} by the ARE property NAME, else the system property, else the
	 * environment variable; unknown tags stay as they are.
	 */
	public static String replaceARETags(String s) {
		return replace(s, true);
	}

	/** Replaces each ${NAME} by the system property NAME, else the environment variable. */
	public static String replaceEnvVar(String s) {
		return replace(s, false);
	}

	private static String replace(String s, boolean areProperties) {
		if (s == null) return null;
		for (int pass = 0; pass < 10; pass++) {
			Matcher m = TAG.matcher(s);
			StringBuffer sb = new StringBuffer();
			boolean changed = false;
			while (m.find()) {
				String n = m.group(1);
				String v = areProperties ? properties.get(n) : null;
				if (v == null) v = System.getProperty(n);
				if (v == null) v = System.getenv(n);
				changed |= v != null;
				m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
			}
			m.appendTail(sb);
			s = sb.toString();
			if (!changed) break;
		}
		return s;
	}

	/** The registered service of that id, or null. */
	public static AREServiceStub getServiceStub(String serviceId) {
		return services.get(serviceId);
	}

	/** A new JDBC connection of the named data source, in auto-commit mode. */
	public static Connection getDBConnection(String dataSource) throws SQLException {
		String[] ds = dataSource == null ? null : dataSources.get(dataSource);
		if (ds == null) throw new SQLException("No data source named " + dataSource);
		try {
			if (ds[0] != null) Class.forName(ds[0]);
		} catch (ClassNotFoundException e) {
			throw new SQLException("No JDBC driver " + ds[0], e);
		}
		return new JdbcConnection(DriverManager.getConnection(replaceARETags(ds[1]), ds[2], ds[3]));
	}

	public static DataSourceMetaData getMetaData(String database) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	/** A Log written to an SLF4J logger; a Throwable given as the message is logged with its stack. */
	private static final class Slf4jLog implements Log {
		private final Logger logger;

		Slf4jLog(Logger logger) {
			this.logger = logger;
		}

		private void log(Level level, Object m, Throwable t) {
			logger.atLevel(level).setCause(t != null || !(m instanceof Throwable) ? t : (Throwable) m).log(String.valueOf(m));
		}

		@Override
		public boolean isTraceEnabled() {
			return logger.isTraceEnabled();
		}

		@Override
		public boolean isDebugEnabled() {
			return logger.isDebugEnabled();
		}

		@Override
		public void trace(Object m) {
			log(Level.TRACE, m, null);
		}

		@Override
		public void debug(Object m) {
			log(Level.DEBUG, m, null);
		}

		@Override
		public void debug(Object m, Throwable t) {
			log(Level.DEBUG, m, t);
		}

		@Override
		public void info(Object m) {
			log(Level.INFO, m, null);
		}

		@Override
		public void warn(Object m) {
			log(Level.WARN, m, null);
		}

		@Override
		public void warn(Object m, Throwable t) {
			log(Level.WARN, m, t);
		}

		@Override
		public void error(Object m) {
			log(Level.ERROR, m, null);
		}

		@Override
		public void error(Object m, Throwable t) {
			log(Level.ERROR, m, t);
		}

		/** SLF4J has no fatal level: fatal messages are errors marked FATAL. */
		@Override
		public void fatal(Object m) {
			log(Level.ERROR, "FATAL " + m, m instanceof Throwable ? (Throwable) m : null);
		}

		@Override
		public void fatal(Object m, Throwable t) {
			log(Level.ERROR, "FATAL " + m, t);
		}
	}
}
