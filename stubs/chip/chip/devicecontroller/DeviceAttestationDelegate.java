// Stand-in for Google's CHIP controller (not served): asked, during commissioning, what to do with
// the device attestation result; it answers through ChipDeviceController.continueCommissioning.
package chip.devicecontroller;

@FunctionalInterface
public interface DeviceAttestationDelegate {
    void onDeviceAttestationCompleted(long devicePtr, AttestationInfo attestationInfo, long errorCode);
}
