package monterey.venue.jms.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;

import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;

/**
 * A venue's JMS side for one broker type. It knows no broker when made; the venue tells it each
 * broker's url, and it opens connections to them.
 */
public abstract class JmsAdmin {

    private final ActorMigrationMode migrationMode;

    private final Map<BrokerId, String> brokerUrls = new ConcurrentHashMap<BrokerId, String>();

    protected JmsAdmin(ActorMigrationMode migrationMode) {
        this.migrationMode = migrationMode;
    }

    protected abstract ConnectionFactory newConnectionFactory(String url);

    public ActorMigrationMode getMigrationMode() {
        return migrationMode;
    }

    /**
     * The delivery mode of every message sent; persistent unless a broker type needs otherwise.
     */
    public int getDeliveryMode() {
        return DeliveryMode.PERSISTENT;
    }

    public void addBroker(BrokerId brokerId, String url) {
        brokerUrls.put(brokerId, url);
    }

    public void removeBroker(BrokerId brokerId) {
        brokerUrls.remove(brokerId);
    }

    /**
     * Opens a connection, not yet started, to a broker this admin was told of.
     * 
     * @param clientId null for none
     */
    public Connection createConnection(BrokerId brokerId, String clientId) throws JMSException {
        Connection result = newConnectionFactory(brokerUrls.get(brokerId)).createConnection();
        if (clientId != null) {
            result.setClientID(clientId);
        }
        return result;
    }
}
