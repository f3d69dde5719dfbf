/*
 * Lazily created shared Observable that passes each published Bundle to every registered observer.
 * setChanged is called under the same lock right before notifyObservers, because without it
 * Observable notifies no observer.
 */
package observers;

import android.os.Bundle;

import java.util.Observable;

public class BundleNotifier extends Observable {
    static public BundleNotifier instance = null;

    public static BundleNotifier getInstance() {

        if (instance == null) {
            instance = new BundleNotifier();
        }

        return instance;
    }

    public void publishBundle(Bundle aBundle) {

        synchronized (this) {
            setChanged();
            notifyObservers(aBundle);
        }
    }
}
