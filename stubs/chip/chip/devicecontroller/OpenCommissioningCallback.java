// Stand-in for Google's CHIP controller (not served): the answer to
// ChipDeviceController.openPairingWindowWithPINCallback.
package chip.devicecontroller;

public interface OpenCommissioningCallback {
    void onError(int status, long deviceId);

    void onSuccess(long deviceId, String manualPairingCode, String qrCode);
}
