/*
 * Process-wide singleton holding the session login token bytes; getKey reads under the instance
 * lock, which TierStateManager also takes when writing key.
 */
package app.tier.state;

public class SessionKeyHolder {
    public static SessionKeyHolder instance;

    public byte[] key = null;

    public static synchronized SessionKeyHolder getInstance() {
        if(instance == null) {
            instance = new SessionKeyHolder();
        }

        return instance;
    }

    public synchronized byte[] getKey() {
        return key;
    }
}
