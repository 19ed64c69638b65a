// Stand-in for Google's CHIP controller (not served): what attestation learnt of the device (the app
// reads none of it, so it holds nothing).
package chip.devicecontroller;

public final class AttestationInfo {
    AttestationInfo() {
    }
}
