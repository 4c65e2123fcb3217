/*
 * Runs an ActiveMQ broker inside this JVM, in memory, with a TCP connector on the given local
 * port, and turns on JMX only when the management port is not -1. start builds a new
 * BrokerService, starts it and blocks until it is up. shutdown stops the service, waits for it to
 * stop and clears the field. The nested factory makes these brokers, and JmsAdmins that open
 * connections through ActiveMQ connection factories.
 */
package monterey.venue.jms.activemq;

import java.util.Map;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import monterey.util.IdGenerator;
import monterey.venue.jms.spi.AbstractBrokerFactory;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;

/**
 * An embedded, non-persistent ActiveMQ broker on tcp://localhost:port.
 */
public class ActiveMqBroker implements Broker {

    /**
     * The id is fixed when the object is made and is also the broker name, so a broker that is
     * stopped and started again keeps the same name.
     */
    private final BrokerId id = new BrokerId("activemq-" + IdGenerator.makeRandomId(8));

    private final int port;

    private final int managementPort;

    private BrokerService service;

    public ActiveMqBroker(int port, int managementPort) {
        this.port = port;
        this.managementPort = managementPort;
    }

    @Override
    public synchronized void start() throws Exception {
        // Each start builds a new service, so a shutdown followed by a start gives an in-memory
        // broker holding none of the earlier messages.
        service = new BrokerService();
        service.setBrokerName(id.getId());
        service.setPersistent(false);
        // There is no JVM shutdown hook, so the broker stops only through shutdown or the
        // factory's shutdownAll.
        service.setUseShutdownHook(false);
        // A management port of -1 means none, so JMX stays off; any other value turns JMX on, and
        // the next line puts its connector on that port.
        service.setUseJmx(managementPort != -1);
        service.getManagementContext().setConnectorPort(managementPort);
        service.addConnector(getUrl());
        service.start();
        // Blocks until the broker is up, so callers can connect as soon as start returns.
        service.waitUntilStarted();
    }

    @Override
    public synchronized void shutdown() throws Exception {
        if (service != null) {
            service.stop();
            service.waitUntilStopped();
            // Clearing the field makes a second shutdown do nothing, as Broker.shutdown requires.
            service = null;
        }
    }

    @Override
    public BrokerId getId() {
        return id;
    }

    @Override
    public String getUrl() {
        return "tcp://localhost:" + port;
    }

    public static class ActiveMqBrokerFactory extends AbstractBrokerFactory<ActiveMqBroker> {

        public ActiveMqBrokerFactory(Map<String, String> properties) {
            super(properties);
        }

        @Override
        protected ActiveMqBroker makeBroker(int port, int managementPort) {
            return new ActiveMqBroker(port, managementPort);
        }

        @Override
        public JmsAdmin newEmptyJmsAdmin() {
            // Each call gives a new admin that knows no brokers, with the migration mode read from
            // this factory's properties.
            return new ActiveMqJmsAdmin(getMigrationMode());
        }
    }

    private static class ActiveMqJmsAdmin extends JmsAdmin {

        ActiveMqJmsAdmin(ActorMigrationMode migrationMode) {
            super(migrationMode);
        }

        @Override
        protected ConnectionFactory newConnectionFactory(String url) {
            ActiveMQConnectionFactory result = new ActiveMQConnectionFactory(url);
            // Payloads travel as ObjectMessages of the actors' own classes.
            result.setTrustAllPackages(true);
            return result;
        }
    }
}
