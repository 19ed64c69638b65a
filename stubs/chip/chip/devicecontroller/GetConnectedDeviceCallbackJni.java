// Stand-in for Google's CHIP controller (not served): the holder of the callback that receives an
// operational (CASE) session to a commissioned node.
package chip.devicecontroller;

public final class GetConnectedDeviceCallbackJni {
    private GetConnectedDeviceCallbackJni() {
    }

    public interface GetConnectedDeviceCallback {
        void onDeviceConnected(long devicePointer);

        void onConnectionFailure(long nodeId, Exception error);
    }
}
