// Stand-in for Google's CHIP controller (not served): a Thread network a device saw in a network
// scan (the simulated devices report none).
package chip.devicecontroller;

public final class ThreadScanResult {
    private ThreadScanResult() {
    }
}
