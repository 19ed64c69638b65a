// Stand-in for Google's CHIP controller (not served): the cluster structures the app reads and writes.
package chip.devicecontroller;

public final class ChipStructs {
    private ChipStructs() {
    }

    /** OperationalCredentials FabricDescriptorStruct: one fabric the device belongs to. */
    public static class OperationalCredentialsClusterFabricDescriptorStruct {
        public byte[] rootPublicKey;
        public Long nodeID;
        public Integer fabricIndex;

        /**
         * Only three fields here; the CHIP controller's struct also has vendorID, fabricID and
         * label.
         */
        public OperationalCredentialsClusterFabricDescriptorStruct(byte[] rootPublicKey, Long nodeID,
                Integer fabricIndex) {
            this.rootPublicKey = rootPublicKey;
            this.nodeID = nodeID;
            this.fabricIndex = fabricIndex;
        }
    }

    /** UserLabel LabelStruct: one label and its value. */
    public static class UserLabelClusterLabelStruct {
        public String label;
        public String value;

        public UserLabelClusterLabelStruct(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }
}
