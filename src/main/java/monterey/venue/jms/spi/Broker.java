package monterey.venue.jms.spi;

import monterey.venue.management.BrokerId;

/**
 * An embedded JMS broker.
 */
public interface Broker {

    void start() throws Exception;

    /**
     * Stops the broker; does nothing when it is not running.
     */
    void shutdown() throws Exception;

    BrokerId getId();

    /**
     * The url that clients connect to.
     */
    String getUrl();

    /**
     * Makes the brokers of one type, and the venues' {@link JmsAdmin} for that type.
     */
    interface BrokerFactory<B extends Broker, J extends JmsAdmin> {

        /**
         * @param managementPort -1 for none
         */
        B newBroker(int port, int managementPort);

        J newEmptyJmsAdmin();

        /**
         * Shuts down every broker this factory made that still runs.
         */
        void shutdownAll() throws Exception;
    }
}
