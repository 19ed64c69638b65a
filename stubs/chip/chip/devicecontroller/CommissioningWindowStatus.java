// Stand-in for Google's CHIP controller (not served): the AdministratorCommissioning WindowStatus
// values (Matter core specification: 0, 1, 2 in this order).
package chip.devicecontroller;

public enum CommissioningWindowStatus {
    WindowNotOpen,
    EnhancedWindowOpen,
    BasicWindowOpen
}
