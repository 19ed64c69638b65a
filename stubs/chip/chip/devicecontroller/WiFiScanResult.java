// Stand-in for Google's CHIP controller (not served): a Wi-Fi network a device saw in a network
// scan (the simulated devices report none).
package chip.devicecontroller;

public final class WiFiScanResult {
    private WiFiScanResult() {
    }
}
