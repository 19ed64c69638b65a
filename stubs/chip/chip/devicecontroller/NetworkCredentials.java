// Stand-in for Google's CHIP controller (not served): the Wi-Fi or Thread network a device being
// commissioned is to join.
package chip.devicecontroller;

public final class NetworkCredentials {
    final WiFiCredentials wifi;
    final ThreadCredentials thread;

    private NetworkCredentials(WiFiCredentials wifi, ThreadCredentials thread) {
        this.wifi = wifi;
        this.thread = thread;
    }

    public static NetworkCredentials forWiFi(WiFiCredentials wifi) {
        return new NetworkCredentials(wifi, null);
    }

    public static NetworkCredentials forThread(ThreadCredentials thread) {
        return new NetworkCredentials(null, thread);
    }

    public static final class WiFiCredentials {
        final String ssid;
        final String password;

        public WiFiCredentials(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }
    }

    public static final class ThreadCredentials {
        /** The Thread operational dataset: type, length, value entries. */
        final byte[] operationalDataset;

        public ThreadCredentials(byte[] operationalDataset) {
            this.operationalDataset = operationalDataset;
        }
    }
}
