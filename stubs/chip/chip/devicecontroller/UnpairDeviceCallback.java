// Stand-in for Google's CHIP controller (not served): the answer to ChipDeviceController.unpairDeviceCallback.
package chip.devicecontroller;

public interface UnpairDeviceCallback {
    void onError(int status, long remoteDeviceId);

    void onSuccess(long remoteDeviceId);
}
