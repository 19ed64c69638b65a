// Stand-in for Google's CHIP controller (not served): the answer to ChipDeviceController.write,
// one onResponse per attribute written.
package chip.devicecontroller;

import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.Status;

public interface WriteAttributesCallback {
    /** attributePath is null when the whole interaction failed. */
    void onError(ChipAttributePath attributePath, Exception e);

    void onResponse(ChipAttributePath attributePath, Status status);
}
