// Stand-in for Google's CHIP controller (not served): one simulated Matter device of the world the
// controller stand-in reaches: identity, network, fabrics, commissioning window, attribute store.
package chip.devicecontroller;

import chip.devicecontroller.model.Status;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import matter.tlv.AnonymousTag;
import matter.tlv.TlvWriter;

final class SimulatedDevice {
    /** The device's SupportedFabrics. */
    static final int MAX_FABRICS = 5;

    record Fabric(int index, long fabricId, byte[] rootPublicKey, long nodeId, int vendorId, String label) {
    }

    record Path(int endpoint, long cluster, long attribute) {
    }

    final String instanceName;
    final int vendorId;
    final int productId;
    final int discriminator;
    final long passcode;
    long softwareVersion = 1;
    /** The network the device is on ("Wi-Fi <ssid>", "Thread …", "IP"), null until it joins one. */
    String network;
    /** Where the device answers on IP (when PASE reached it there) or over BLE, else null. */
    String ipAddress;
    int port;
    String bleAddress;

    final TreeMap<Integer, Fabric> fabrics = new TreeMap<>();
    CommissioningWindowStatus window = CommissioningWindowStatus.WindowNotOpen;
    int windowDiscriminator;
    long windowPasscode;
    /** Counts window openings and closings, so a scheduled close only ends the window it was for. */
    int windowGeneration;

    /** endpoint → cluster → attribute → TLV; a null value is computed per read (see SimulatedWorld.value). */
    final TreeMap<Integer, TreeMap<Long, TreeMap<Long, byte[]>>> endpoints = new TreeMap<>();
    /** Attributes changed since the subscriptions were last told. */
    final Set<Path> changed = new LinkedHashSet<>();

    SimulatedDevice(int vendorId, int productId, int discriminator, long passcode) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.discriminator = discriminator;
        this.passcode = passcode;
        instanceName = String.format(Locale.ROOT, "%016X", new SecureRandom().nextLong());
        put(0, 0x28, 0x02, uint(vendorId));        // BasicInformation VendorID
        put(0, 0x28, 0x04, uint(productId));       // ProductID
        put(0, 0x28, 0x05, str(""));               // NodeLabel
        put(0, 0x28, 0x09, uint(softwareVersion)); // SoftwareVersion
        put(0, 0x28, 0x0A, str("1.0"));            // SoftwareVersionString
        put(0, 0x3E, 0x01, null);                  // OperationalCredentials Fabrics
        put(0, 0x3E, 0x05, null);                  // CurrentFabricIndex
        put(0, 0x3C, 0x00, null);                  // AdministratorCommissioning WindowStatus
        // The requestor cluster holds no attributes here, so reading UpdatePossible, UpdateState
        // or DefaultOTAProviders answers UnsupportedAttribute, where a Matter OTA requestor has
        // them.
        endpoints.get(0).put(0x2AL, new TreeMap<>()); // OtaSoftwareUpdateRequestor (its commands only)
        put(1, 0x03, 0x00, uint(0));               // Identify IdentifyTime
        put(1, 0x06, 0x00, bool(false));           // OnOff OnOff
        put(1, 0x06, 0x4003, nul());               // StartUpOnOff
        put(1, 0x08, 0x00, uint(0));               // LevelControl CurrentLevel
        put(1, 0x300, 0x00, uint(0));              // ColorControl CurrentHue
        put(1, 0x300, 0x01, uint(0));              // CurrentSaturation
        put(1, 0x300, 0x07, uint(250));            // ColorTemperatureMireds
        for (long attribute : new long[] {0x0B, 0x0C, 0x0E, 0x0F}) {
            put(1, 0x102, attribute, uint(0));     // WindowCovering target / current lift and tilt
        }
        put(1, 0x41, 0x00, new TlvWriter().startArray(AnonymousTag.INSTANCE).endArray().getEncoded()); // LabelList
        openWindow(CommissioningWindowStatus.BasicWindowOpen, discriminator, passcode);
    }

    private void put(int endpoint, long cluster, long attribute, byte[] tlv) {
        endpoints.computeIfAbsent(endpoint, e -> new TreeMap<>())
                .computeIfAbsent(cluster, c -> new TreeMap<>()).put(attribute, tlv);
    }

    /** Null when the path exists, else the status saying which part is missing (attribute < 0: any). */
    Status.Code lookup(int endpoint, long cluster, long attribute) {
        TreeMap<Long, TreeMap<Long, byte[]>> clusters = endpoints.get(endpoint);
        if (clusters == null) {
            return Status.Code.UnsupportedEndpoint;
        }
        TreeMap<Long, byte[]> attributes = clusters.get(cluster);
        if (attributes == null) {
            return Status.Code.UnsupportedCluster;
        }
        return attribute < 0 || attributes.containsKey(attribute) ? null : Status.Code.UnsupportedAttribute;
    }

    List<Path> paths() {
        List<Path> paths = new ArrayList<>();
        endpoints.forEach((e, clusters) -> clusters.forEach((c, attributes) ->
                attributes.keySet().forEach(a -> paths.add(new Path(e, c, a)))));
        return paths;
    }

    byte[] get(int endpoint, long cluster, long attribute) {
        return endpoints.get(endpoint).get(cluster).get(attribute);
    }

    /** Stores a value; a change is remembered for the subscriptions. */
    void set(int endpoint, long cluster, long attribute, byte[] tlv) {
        byte[] old = endpoints.get(endpoint).get(cluster).put(attribute, tlv);
        if (!Arrays.equals(old, tlv)) {
            changed.add(new Path(endpoint, cluster, attribute));
        }
    }

    void setSoftwareVersion(long version, String versionString) {
        // The new version shows at once, with no reboot into the image as a Matter device goes
        // through.
        softwareVersion = version;
        set(0, 0x28, 0x09, uint(version));
        set(0, 0x28, 0x0A, str(versionString));
    }

    void openWindow(CommissioningWindowStatus kind, int windowDiscriminator, long windowPasscode) {
        window = kind;
        this.windowDiscriminator = windowDiscriminator;
        this.windowPasscode = windowPasscode;
        windowGeneration++;
        changed.add(new Path(0, 0x3C, 0x00));
    }

    void closeWindow() {
        if (window != CommissioningWindowStatus.WindowNotOpen) {
            window = CommissioningWindowStatus.WindowNotOpen;
            windowGeneration++;
            changed.add(new Path(0, 0x3C, 0x00));
        }
    }

    /** Whether PASE with that passcode succeeds over the open window. */
    boolean windowAccepts(long pin) {
        return window != CommissioningWindowStatus.WindowNotOpen && windowPasscode == pin;
    }

    /** As windowAccepts, and the window advertises that discriminator (a short one: its upper 4 bits). */
    boolean windowAccepts(int discriminator, boolean isShort, long pin) {
        return windowAccepts(pin) && (isShort ? windowDiscriminator >> 8 : windowDiscriminator) == discriminator;
    }

    void addFabric(Fabric fabric) {
        fabrics.put(fabric.index(), fabric);
        changed.add(new Path(0, 0x3E, 0x01));
    }

    /** A device left without fabrics is commissionable again over its own payload's window. */
    void removeFabric(int index) {
        fabrics.remove(index);
        changed.add(new Path(0, 0x3E, 0x01));
        if (fabrics.isEmpty()) {
            openWindow(CommissioningWindowStatus.BasicWindowOpen, discriminator, passcode);
        }
    }

    @Override
    public String toString() {
        return "device " + instanceName;
    }

    static byte[] uint(long value) {
        return new TlvWriter().putUnsigned(AnonymousTag.INSTANCE, value).getEncoded();
    }

    static byte[] bool(boolean value) {
        return new TlvWriter().put(AnonymousTag.INSTANCE, value).getEncoded();
    }

    static byte[] str(String value) {
        return new TlvWriter().put(AnonymousTag.INSTANCE, value).getEncoded();
    }

    static byte[] nul() {
        return new TlvWriter().putNull(AnonymousTag.INSTANCE).getEncoded();
    }
}
