/*
 * Declares a component's answers to runtime changes: the setting names it takes, a check of a new
 * KafkaConfig, and the change from old to new.
 */
package kafka.server;

import scala.collection.Set;

/**
 * A broker component whose settings can change while the broker runs.
 */
public interface BrokerReconfigurable {

    /**
     * @return the names of the settings this component takes at runtime
     */
    Set<String> reconfigurableConfigs();

    /**
     * Throws if the new config can't be applied.
     */
    void validateReconfiguration(KafkaConfig newConfig);

    void reconfigure(KafkaConfig oldConfig, KafkaConfig newConfig);
}
