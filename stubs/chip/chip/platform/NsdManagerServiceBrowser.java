// Stand-in for Google's CHIP controller (not served): the platform's NsdManagerServiceBrowser, which here holds nothing.
package chip.platform;

import android.content.Context;

/**
 * The context is ignored and the class has no methods, unlike CHIP's browser, which does service
 * discovery.
 */
public class NsdManagerServiceBrowser {
    public NsdManagerServiceBrowser(Context context) {
    }
}
