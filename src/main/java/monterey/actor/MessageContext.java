package monterey.actor;

/**
 * Where a message came from: its sender, and its topic (null for a direct message).
 */
public class MessageContext {

    private final ActorRef source;

    private final String topic;

    public MessageContext(ActorRef source, String topic) {
        this.source = source;
        this.topic = topic;
    }

    public ActorRef getSource() {
        return source;
    }

    public String getTopic() {
        return topic;
    }
}
