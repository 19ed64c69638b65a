// Stand-in for Google's CHIP controller (not served): the platform's DiagnosticDataProviderImpl, which here holds nothing.
package chip.platform;

import android.content.Context;

public class DiagnosticDataProviderImpl {
    public DiagnosticDataProviderImpl(Context context) {
    }
}
