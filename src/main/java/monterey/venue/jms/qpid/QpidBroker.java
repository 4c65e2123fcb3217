/*
 * Runs a Qpid Broker-J through its SystemLauncher with an in-memory store, a given AMQP port and a
 * new temporary work directory, and can put a plugin jar on the broker's class path. start
 * collects any startup error that the launcher listener reports, rethrows it, and keeps the
 * launcher only after startup succeeds. shutdown stops the kept launcher and forgets it. The
 * factory reads the optional plugin path from its properties, and its JmsAdmin uses Qpid JMS
 * connection factories with non-persistent delivery.
 */
package monterey.venue.jms.qpid;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.apache.qpid.server.SystemLauncher;
import org.apache.qpid.server.SystemLauncherListener;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.jms.spi.AbstractBrokerFactory;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;

/**
 * An embedded Qpid Broker-J, in memory, speaking AMQP 1.0 on amqp://localhost:port.
 */
public class QpidBroker implements Broker {

    private static final Logger LOG = new LoggerFactory().getLogger(QpidBroker.class);

    private final BrokerId id = new BrokerId("qpid-" + IdGenerator.makeRandomId(8));

    private final int port;

    private final File pluginJar;

    /**
     * This is null before a successful start and after shutdown, and shutdown checks it so that
     * stopping twice does nothing.
     */
    private SystemLauncher launcher;

    /**
     * @param pluginJar a broker plugin to put on the broker's class path, or null
     */
    public QpidBroker(int port, File pluginJar) {
        this.port = port;
        this.pluginJar = pluginJar;
    }

    @Override
    public synchronized void start() throws Exception {
        // This one-slot array lets the anonymous listener pass an exception out; if errorOnStartup
        // runs during startup, the exception is stored here and thrown after startup returns.
        RuntimeException[] error = new RuntimeException[1];
        SystemLauncher result = new SystemLauncher(new SystemLauncherListener.DefaultSystemLauncherListener() {
            @Override
            public void errorOnStartup(RuntimeException e) {
                error[0] = e;
            }
        });
        // The current context class loader is saved so the finally block can restore it, whether
        // startup succeeds or throws.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The plugin loader's parent is this class's own loader, so the broker classes still
        // resolve as before and only the plugin is added.
        if (pluginJar != null) {
            // Broker-J finds plugins with a ServiceLoader on the context class loader, which
            // the broker's threads inherit.
            thread.setContextClassLoader(new URLClassLoader(new URL[] {pluginJar.toURI().toURL()},
                    QpidBroker.class.getClassLoader()));
        }
        try {
            // The initial configuration comes from the qpid-initial-config.json resource beside
            // this class, and the port and a new temporary work directory go in as the context
            // values qpid.amqp_port and qpid.work_dir.
            result.startup(Map.of("type", "Memory", "startupLoggedToSystemOut", false,
                    "initialConfigurationLocation", QpidBroker.class.getResource("qpid-initial-config.json").toExternalForm(),
                    "context", Map.of("qpid.amqp_port", port, "qpid.work_dir",
                            Files.createTempDirectory("qpid").toString())));
        } finally {
            thread.setContextClassLoader(previous);
        }
        // If the listener reported an error, it is thrown here, so launcher stays unset and a
        // later shutdown does nothing.
        if (error[0] != null) {
            throw error[0];
        }
        launcher = result;
    }

    @Override
    public synchronized void shutdown() {
        if (launcher != null) {
            launcher.shutdown();
            launcher = null;
        }
    }

    @Override
    public BrokerId getId() {
        return id;
    }

    @Override
    public String getUrl() {
        // jms.topicPrefix is a Qpid JMS client option: it puts amq.topic/ in front of topic names,
        // so a topic named prices is addressed as amq.topic/prices.
        return "amqp://localhost:" + port + "?jms.topicPrefix=amq.topic/";
    }

    public static class QpidBrokerFactory extends AbstractBrokerFactory<QpidBroker> {

        public QpidBrokerFactory(Map<String, String> properties) {
            super(properties);
        }

        // Broker-J has no JMX connector: managementPort is ignored.
        @Override
        protected QpidBroker makeBroker(int port, int managementPort) {
            // qpid.plugin.jar names an optional plugin file; when the key is absent, the broker
            // runs without a plugin.
            String path = properties.get("qpid.plugin.jar");
            File jar = path == null ? null : new File(path);
            // A path that is not a regular file is logged and dropped, so the broker still starts,
            // only without the plugin.
            if (jar != null && !jar.isFile()) {
                LOG.info("No Qpid plugin at %s", jar.getAbsolutePath());
                jar = null;
            }
            return new QpidBroker(port, jar);
        }

        @Override
        public JmsAdmin newEmptyJmsAdmin() {
            // Admins made here send with NON_PERSISTENT delivery, through QpidJmsAdmin's
            // getDeliveryMode.
            return new QpidJmsAdmin(getMigrationMode());
        }
    }

    private static class QpidJmsAdmin extends JmsAdmin {

        QpidJmsAdmin(ActorMigrationMode migrationMode) {
            super(migrationMode);
        }

        @Override
        protected ConnectionFactory newConnectionFactory(String url) {
            // The url is the string that getUrl returned, so the topic prefix option reaches the
            // client.
            return new JmsConnectionFactory(url);
        }

        // The memory store refuses persistent messages.
        @Override
        public int getDeliveryMode() {
            return DeliveryMode.NON_PERSISTENT;
        }
    }
}
