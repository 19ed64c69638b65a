// Stand-in for Google's CHIP controller (not served): the platform's PreferencesConfigurationManager, which here holds nothing.
package chip.platform;

import android.content.Context;

/**
 * The context is ignored and the class has no methods, unlike CHIP's manager, which keeps
 * configuration in preferences.
 */
public class PreferencesConfigurationManager {
    public PreferencesConfigurationManager(Context context) {
    }
}
