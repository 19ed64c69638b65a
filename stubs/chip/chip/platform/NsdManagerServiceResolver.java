// Stand-in for Google's CHIP controller (not served): the platform's NsdManagerServiceResolver, which here holds nothing.
package chip.platform;

import android.content.Context;

/**
 * The context is ignored and the class has no methods, unlike CHIP's resolver, which resolves
 * services.
 */
public class NsdManagerServiceResolver {
    public NsdManagerServiceResolver(Context context) {
    }
}
