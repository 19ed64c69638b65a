// Stand-in for Google's CHIP controller (not served): the platform's PreferencesKeyValueStoreManager, which here holds nothing.
package chip.platform;

import android.content.Context;

/**
 * The context is ignored and the class has no methods, unlike CHIP's manager, which keeps
 * key-value pairs in preferences.
 */
public class PreferencesKeyValueStoreManager {
    public PreferencesKeyValueStoreManager(Context context) {
    }
}
