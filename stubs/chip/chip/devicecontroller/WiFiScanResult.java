// Stand-in for Google's CHIP controller (not served): a Wi-Fi network a device saw in a network scan.
package chip.devicecontroller;

public final class WiFiScanResult {
    public final String ssid;
    public final Integer rssi;

    public WiFiScanResult(String ssid, Integer rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }
}
