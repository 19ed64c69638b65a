// Stand-in for Google's CHIP controller (not served): the answer to ChipDeviceController.invoke.
package chip.devicecontroller;

import chip.devicecontroller.model.InvokeElement;

public interface InvokeCallback {
    void onError(Exception e);

    /** successCode is the IM status of the command (0 for success). */
    void onResponse(InvokeElement invokeElement, long successCode);
}
