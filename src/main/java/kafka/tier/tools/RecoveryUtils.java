package kafka.tier.tools;

/**
 * Helpers shared by the tier tools.
 */
public class RecoveryUtils {
    /**
     * @return the command line option of the given name, as "--name"
     */
    public static String makeArgument(String name) {
        return "--" + name;
    }
}
