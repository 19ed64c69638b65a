// Stand-in for Google's CHIP controller (not served): what commissionDevice is given.
package chip.devicecontroller;

public final class CommissionParameters {
    final NetworkCredentials networkCredentials;

    private CommissionParameters(NetworkCredentials networkCredentials) {
        this.networkCredentials = networkCredentials;
    }

    public static final class Builder {
        private NetworkCredentials networkCredentials;

        public Builder() {
        }

        /** null: the device is on a network already, or the credentials come later. */
        public Builder setNetworkCredentials(NetworkCredentials networkCredentials) {
            this.networkCredentials = networkCredentials;
            return this;
        }

        public CommissionParameters build() {
            return new CommissionParameters(networkCredentials);
        }
    }
}
