// Stand-in for Google's CHIP controller (not served): the Android platform the controller runs on;
// of its parts only the BLE manager is used (for the BLE connections PASE goes over).
package chip.platform;

public class AndroidChipPlatform {
    private final AndroidBleManager bleManager;

    public AndroidChipPlatform(AndroidBleManager bleManager, PreferencesKeyValueStoreManager kvsManager,
            PreferencesConfigurationManager configurationManager, NsdManagerServiceResolver resolver,
            NsdManagerServiceBrowser browser, ChipMdnsCallbackImpl mdnsCallback,
            DiagnosticDataProviderImpl diagnosticDataProvider) {
        // The real platform registers every manager with its native layer; this one keeps only the
        // BLE manager.
        this.bleManager = bleManager;
    }

    public AndroidBleManager getBleManager() {
        return bleManager;
    }
}
