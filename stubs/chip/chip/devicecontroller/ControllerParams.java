// Stand-in for Google's CHIP controller (not served): how a ChipDeviceController is set up.
package chip.devicecontroller;

public final class ControllerParams {
    final long fabricId;
    final int controllerVendorId;
    final int failsafeTimerSeconds;

    private ControllerParams(Builder builder) {
        fabricId = builder.fabricId;
        controllerVendorId = builder.controllerVendorId;
        failsafeTimerSeconds = builder.failsafeTimerSeconds;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private long fabricId;
        private int controllerVendorId;
        private int failsafeTimerSeconds;

        private Builder() {
        }

        /** The simulated network needs no UDP port of its own. */
        public Builder setUdpListenPort(int port) {
            // The port is dropped here, unlike the CHIP builder, which keeps it as the port the
            // controller listens on.
            return this;
        }

        public Builder setControllerVendorId(int vendorId) {
            controllerVendorId = vendorId;
            return this;
        }

        public Builder setFabricId(long fabricId) {
            this.fabricId = fabricId;
            return this;
        }

        /** The controller serves no clusters of its own here (its OTA provider is a delegate). */
        public Builder setEnableServerInteractions(boolean enabled) {
            return this;
        }

        /** Operational (CASE) sessions to the simulated devices open at once, without a fail-safe. */
        public Builder setCASEFailsafeTimerSeconds(int seconds) {
            return this;
        }

        /** How long a commissioning may wait for the attestation answer or network credentials. */
        public Builder setFailsafeTimerSeconds(int seconds) {
            failsafeTimerSeconds = seconds;
            return this;
        }

        /** The simulated devices' network scan reports no networks either way. */
        public Builder setAttemptNetworkScanWiFi(boolean attempt) {
            return this;
        }

        public ControllerParams build() {
            return new ControllerParams(this);
        }
    }
}
