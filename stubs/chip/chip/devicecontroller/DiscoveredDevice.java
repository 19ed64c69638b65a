// Stand-in for Google's CHIP controller (not served): a commissionable node found over DNS-SD.
package chip.devicecontroller;

public final class DiscoveredDevice {
    public String instanceName;
    public Long vendorId;
    public Long productId;
    public Long discriminator;
    public CommissioningWindowStatus commissioningMode;
}
