package kafka.server;

/**
 * Creates connections to other brokers.
 */
public interface LeaderEndpointSupplier {

    /**
     * @param nodeId the id of this broker
     * @param leaderId the id of the broker to connect to
     * @param clientId the client id of the connection
     */
    LeaderEndPoint get(int nodeId, int leaderId, String clientId);
}
