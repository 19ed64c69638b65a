// Stand-in for Google's CHIP controller (not served): the Matter names (Matter application cluster
// specification) of the clusters and attributes the simulated devices hold; other ids in decimal.
package chip.devicecontroller;

import java.util.Map;

public final class ChipIdLookup {
    private static final Map<Long, String> CLUSTERS = Map.of(
            0x0003L, "Identify",
            0x0006L, "OnOff",
            0x0008L, "LevelControl",
            0x0028L, "BasicInformation",
            0x002AL, "OtaSoftwareUpdateRequestor",
            0x003CL, "AdministratorCommissioning",
            0x003EL, "OperationalCredentials",
            0x0041L, "UserLabel",
            0x0102L, "WindowCovering",
            0x0300L, "ColorControl");

    private static final Map<Long, Map<Long, String>> ATTRIBUTES = Map.of(
            0x0003L, Map.of(0x0000L, "IdentifyTime"),
            0x0006L, Map.of(0x0000L, "OnOff", 0x4003L, "StartUpOnOff"),
            0x0008L, Map.of(0x0000L, "CurrentLevel"),
            0x0028L, Map.of(0x0002L, "VendorID", 0x0004L, "ProductID", 0x0005L, "NodeLabel",
                    0x0009L, "SoftwareVersion", 0x000AL, "SoftwareVersionString"),
            0x003CL, Map.of(0x0000L, "WindowStatus"),
            0x003EL, Map.of(0x0001L, "Fabrics", 0x0005L, "CurrentFabricIndex"),
            0x0041L, Map.of(0x0000L, "LabelList"),
            0x0102L, Map.of(0x000BL, "TargetPositionLiftPercent100ths", 0x000CL, "TargetPositionTiltPercent100ths",
                    0x000EL, "CurrentPositionLiftPercent100ths", 0x000FL, "CurrentPositionTiltPercent100ths"),
            0x0300L, Map.of(0x0000L, "CurrentHue", 0x0001L, "CurrentSaturation", 0x0007L, "ColorTemperatureMireds"));

    private ChipIdLookup() {
    }

    public static String clusterIdToName(long clusterId) {
        // Only the few clusters in CLUSTERS get a name; the generated lookup of the CHIP
        // controller names every cluster in the specification.
        return CLUSTERS.getOrDefault(clusterId, Long.toString(clusterId));
    }

    public static String attributeIdToName(long clusterId, long attributeId) {
        return ATTRIBUTES.getOrDefault(clusterId, Map.of()).getOrDefault(attributeId, Long.toString(attributeId));
    }

    /** The simulated devices emit no events, so every event id is given in decimal. */
    public static String eventIdToName(long clusterId, long eventId) {
        return Long.toString(eventId);
    }
}
