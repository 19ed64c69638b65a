// Stand-in for Google's CHIP controller (not served): a controller of one fabric; it commissions the
// simulated devices of SimulatedWorld and talks to them, answering on the "chip" thread.
package chip.devicecontroller;

import android.bluetooth.BluetoothGatt;
import android.util.Log;
import chip.devicecontroller.SimulatedDevice.Fabric;
import chip.devicecontroller.SimulatedWorld.Session;
import chip.devicecontroller.model.AttributeWriteRequest;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.ChipEventPath;
import chip.devicecontroller.model.InvokeElement;
import chip.platform.AndroidBleManager;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import matter.onboardingpayload.DiscoveryCapability;
import matter.onboardingpayload.OnboardingPayload;
import matter.onboardingpayload.OnboardingPayloadParser;

public class ChipDeviceController {
    private static final String TAG = SimulatedWorld.TAG;

    public interface CompletionListener {
        void onStatusUpdate(int status);

        void onPairingComplete(long errorCode);

        void onCommissioningComplete(long nodeId, long errorCode);
    }

    public interface ScanNetworksListener {
        void onScanNetworksFailure(long errorCode);

        void onScanNetworksSuccess(Integer networkingStatus, Optional<String> debugText,
                Optional<ArrayList<WiFiScanResult>> wiFiScanResults,
                Optional<ArrayList<ThreadScanResult>> threadScanResults);
    }

    private enum Step { PAIRED, ATTESTATION, NETWORK }

    /** A commissioning in progress: the PASE session to the device and how far it got. */
    private static final class Commissioning {
        final long nodeId;
        final Session pase;
        Step step = Step.PAIRED;
        long attestationError;
        NetworkCredentials credentials;

        Commissioning(long nodeId, Session pase) {
            this.nodeId = nodeId;
            this.pase = pase;
        }
    }

    final long fabricId;
    final int vendorId;
    final long nodeId;
    private final byte[] rootPublicKey;
    private final int failsafeSeconds;
    volatile boolean shutDown;
    private volatile boolean dnssd = true;
    private volatile CompletionListener completionListener;
    private volatile ScanNetworksListener scanNetworksListener;
    private volatile DeviceAttestationDelegate attestationDelegate;
    private volatile int attestationTimeoutSecs;
    volatile OTAProviderDelegate otaProvider;
    private volatile Commissioning commissioning;
    private volatile List<DiscoveredDevice> discovered = List.of();

    /** There is no native library behind the stand-in. */
    public static void loadJni() {
    }

    public ChipDeviceController(ControllerParams params) {
        fabricId = params.fabricId;
        vendorId = params.controllerVendorId;
        failsafeSeconds = params.failsafeTimerSeconds;
        // The fabric's root key (an uncompressed P-256 point's layout) and this controller's node id,
        // both derived from the fabric id, so a controller of the same fabric finds its devices again.
        ByteBuffer key = ByteBuffer.allocate(65).put((byte) 0x04).put(sha256("root-x:" + fabricId)).put(sha256("root-y:" + fabricId));
        rootPublicKey = key.array();
        nodeId = Math.max(1, ByteBuffer.wrap(sha256("node:" + fabricId)).getLong() >>> 1);
        SimulatedWorld.post(() -> SimulatedWorld.controllers.add(this));
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean owns(Fabric fabric) {
        return fabric.fabricId() == fabricId && Arrays.equals(fabric.rootPublicKey(), rootPublicKey);
    }

    Fabric fabricOn(SimulatedDevice device) {
        return device.fabrics.values().stream().filter(this::owns).findFirst().orElse(null);
    }

    public byte[] getControllerRootPublicKey() {
        return rootPublicKey.clone();
    }

    public long getControllerNodeId() {
        return nodeId;
    }

    /** The controller's own fabric is the only one in its fabric table. */
    public int getFabricIndex() {
        return 1;
    }

    public void startDnssd() {
        dnssd = true;
    }

    public void stopDnssd() {
        dnssd = false;
    }

    /** Shuts the controller down: its commissioning, sessions and subscriptions end; later calls fail. */
    public void shutdownCommissioning() {
        shutDown = true;
        SimulatedWorld.post(() -> {
            endCommissioning();
            SimulatedWorld.controllerShutDown(this);
        });
    }

    /** Ends the PASE session and the commissioning in progress; the controller goes on working. */
    public void close() {
        SimulatedWorld.post(this::endCommissioning);
    }

    private void endCommissioning() {
        Commissioning c = commissioning;
        if (c != null) {
            finish(c, SimulatedWorld.ERR_COMMISSIONING_ABORTED, c.step != Step.PAIRED);
        }
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setScanNetworksListener(ScanNetworksListener listener) {
        scanNetworksListener = listener;
    }

    public void setDeviceAttestationDelegate(int failSafeExpiryTimeoutSecs, DeviceAttestationDelegate delegate) {
        attestationTimeoutSecs = failSafeExpiryTimeoutSecs;
        attestationDelegate = delegate;
    }

    public void startOTAProvider(OTAProviderDelegate delegate) {
        otaProvider = delegate;
    }

    public void finishOTAProvider() {
        otaProvider = null;
    }

    // ---- PASE

    /** PASE with a QR code or manual pairing code, to a device whose open window takes it. */
    public void establishPaseConnection(long deviceId, String setupCode, boolean useOnlyOnNetworkDiscovery) {
        // useOnlyOnNetworkDiscovery is ignored in this stub, where the payload's discovery
        // capabilities alone decide whether the device counts as already on a network; in the CHIP
        // controller the flag limits the search for the device to the IP network.
        OnboardingPayload p;
        try {
            p = setupCode.startsWith("MT:") ? new OnboardingPayloadParser().parseQrCode(setupCode)
                    : new OnboardingPayloadParser().parseManualPairingCode(setupCode, false);
        } catch (RuntimeException e) {
            Log.w(TAG, "invalid setup code " + setupCode, e);
            pase(deviceId, SimulatedWorld.ERR_INVALID_SETUP_CODE, null, null);
            return;
        }
        // A device found on IP (by the payload's rendezvous) is on a network already.
        boolean onNetwork = p.getDiscoveryCapabilities().equals(Set.of(DiscoveryCapability.ON_NETWORK));
        pase(deviceId, 0, d -> d.windowAccepts(p.getDiscriminator(), p.getHasShortDiscriminator(), p.getSetupPinCode()), () -> {
                    SimulatedDevice d = new SimulatedDevice(p.getVendorId(), p.getProductId(),
                            p.getHasShortDiscriminator() ? p.getDiscriminator() << 8 : p.getDiscriminator(), p.getSetupPinCode());
                    d.network = onNetwork ? "IP" : null;
                    return d;
                });
    }

    /** PASE over a BLE connection of the platform's BLE manager, to the device at its other end. */
    public void establishPaseConnection(long deviceId, int connId, long setupPincode) {
        BluetoothGatt gatt = AndroidBleManager.getConnection(connId);
        String address = gatt == null ? null : gatt.getDevice() != null ? gatt.getDevice().getAddress() : "BLE connection " + connId;
        long error = gatt == null ? SimulatedWorld.ERR_NO_BLE_CONNECTION
                : OnboardingPayload.isValidSetupPIN(setupPincode) ? 0 : SimulatedWorld.ERR_INVALID_SETUP_CODE;
        pase(deviceId, error, d -> d.windowAccepts(setupPincode) && d.bleAddress != null && d.bleAddress.equals(address), () -> {
            SimulatedDevice d = new SimulatedDevice(0, 0, address.hashCode() & 0xFFF, setupPincode);
            d.bleAddress = address;
            return d;
        });
    }

    /** PASE to the device that answers at that IP address and port. */
    public void establishPaseConnection(long deviceId, String address, int port, long setupPincode) {
        boolean valid = address != null && !address.isEmpty() && port > 0 && port <= 0xFFFF
                && OnboardingPayload.isValidSetupPIN(setupPincode);
        pase(deviceId, valid ? 0 : SimulatedWorld.ERR_INVALID_SETUP_CODE,
                d -> d.windowAccepts(setupPincode) && address.equals(d.ipAddress) && d.port == port, () -> {
                    SimulatedDevice d = new SimulatedDevice(0, 0, port & 0xFFF, setupPincode);
                    d.network = "IP";
                    d.ipAddress = address;
                    d.port = port;
                    return d;
                });
    }

    /** On the chip thread: PASE to the newest device that matches, else to a new one that create makes. */
    private void pase(long deviceId, long error, Predicate<SimulatedDevice> match, Supplier<SimulatedDevice> create) {
        SimulatedWorld.post(() -> {
            long result = error != 0 ? error : shutDown ? SimulatedWorld.ERR_CONTROLLER_SHUT_DOWN : 0;
            if (result == 0) {
                SimulatedDevice device = find(match);
                if (device == null) {
                    device = create.get();
                    SimulatedWorld.devices.add(device);
                }
                endCommissioning();
                commissioning = new Commissioning(deviceId, SimulatedWorld.open(device, this, 0));
                Log.i(TAG, "PASE with " + device + " as node " + deviceId);
            }
            tell(listener -> listener.onPairingComplete(result));
        });
    }

    private void tell(Consumer<CompletionListener> call) {
        CompletionListener listener = completionListener;
        SimulatedWorld.deliver(() -> call.accept(listener));
    }

    /** The newest device that matches. */
    private static SimulatedDevice find(Predicate<SimulatedDevice> match) {
        List<SimulatedDevice> devices = SimulatedWorld.devices;
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (match.test(devices.get(i))) {
                return devices.get(i);
            }
        }
        return null;
    }

    /** The PASE session's pointer while that node is being commissioned, else 0. */
    public long getDeviceBeingCommissionedPointer(long nodeId) {
        Commissioning c = commissioning;
        return c != null && c.nodeId == nodeId ? c.pase.handle() : 0;
    }

    // ---- commissioning: attestation, network, operational credentials (AddNOC)

    public void commissionDevice(long deviceId, CommissionParameters params) {
        SimulatedWorld.post(() -> {
            Commissioning c = commissioning;
            if (shutDown || c == null || c.nodeId != deviceId || c.step != Step.PAIRED) {
                long error = shutDown ? SimulatedWorld.ERR_CONTROLLER_SHUT_DOWN : SimulatedWorld.ERR_NOT_IN_PASE;
                tell(listener -> listener.onCommissioningComplete(deviceId, error));
                return;
            }
            c.credentials = params.networkCredentials;
            SimulatedDevice device = c.pase.device();
            // Devices of the test vendor ids carry no production attestation certificates.
            c.attestationError = device.vendorId >= 0xFFF1 && device.vendorId <= 0xFFF4 ? SimulatedWorld.ERR_ATTESTATION_FAILED : 0;
            DeviceAttestationDelegate delegate = attestationDelegate;
            if (delegate != null) {
                int timeout = attestationTimeoutSecs;
                wait(c, Step.ATTESTATION, timeout > 0 ? timeout : failsafeSeconds);
                AttestationInfo info = new AttestationInfo();
                SimulatedWorld.deliver(() -> delegate.onDeviceAttestationCompleted(c.pase.handle(), info, c.attestationError));
            } else if (c.attestationError != 0) {
                finish(c, c.attestationError, true);
            } else {
                joinNetwork(c);
            }
        });
    }

    public void continueCommissioning(long devicePtr, boolean ignoreAttestationFailure) {
        SimulatedWorld.post(() -> {
            Commissioning c = commissioning;
            if (c == null || c.pase.handle() != devicePtr || c.step != Step.ATTESTATION) {
                Log.w(TAG, "continueCommissioning(" + devicePtr + "): no commissioning waits for it");
            } else if (c.attestationError != 0 && !ignoreAttestationFailure) {
                finish(c, c.attestationError, true);
            } else {
                joinNetwork(c);
            }
        });
    }

    /** Waits at that step; the fail-safe ends the commissioning if it is still there when it expires. */
    private void wait(Commissioning c, Step step, int seconds) {
        c.step = step;
        SimulatedWorld.later(() -> {
            if (commissioning == c && c.step == step) {
                finish(c, SimulatedWorld.ERR_FAIL_SAFE_EXPIRED, true);
            }
        }, seconds * 1000L);
    }

    private void joinNetwork(Commissioning c) {
        if (c.pase.device().network != null) {
            addOperationalCredentials(c, null);
        } else if (c.credentials != null) {
            applyCredentials(c, c.credentials);
        } else {
            wait(c, Step.NETWORK, failsafeSeconds);
            ScanNetworksListener listener = scanNetworksListener;
            if (listener != null) {
                // The device scanned and, in the simulated world, saw no Wi-Fi access points.
                SimulatedWorld.deliver(() -> listener.onScanNetworksSuccess(0, Optional.empty(),
                        Optional.of(new ArrayList<>()), Optional.empty()));
            }
        }
    }

    public void updateCommissioningNetworkCredentials(NetworkCredentials credentials) {
        SimulatedWorld.post(() -> {
            Commissioning c = commissioning;
            if (c == null || c.step != Step.NETWORK) {
                Log.w(TAG, "updateCommissioningNetworkCredentials: no commissioning waits for credentials");
            } else {
                applyCredentials(c, credentials);
            }
        });
    }

    private void applyCredentials(Commissioning c, NetworkCredentials credentials) {
        String network;
        try {
            network = network(credentials);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "bad network credentials: " + e.getMessage());
            finish(c, SimulatedWorld.ERR_BAD_NETWORK_CREDENTIALS, true);
            return;
        }
        addOperationalCredentials(c, network);
    }

    /** Checks the credentials as the Network Commissioning cluster bounds them; names the network. */
    private static String network(NetworkCredentials credentials) {
        if (credentials != null && credentials.wifi != null) {
            String ssid = credentials.wifi.ssid == null ? "" : credentials.wifi.ssid;
            int ssidBytes = ssid.getBytes(StandardCharsets.UTF_8).length;
            String password = credentials.wifi.password == null ? "" : credentials.wifi.password;
            int passwordBytes = password.getBytes(StandardCharsets.UTF_8).length;
            if (ssidBytes < 1 || ssidBytes > 32 || (passwordBytes != 0 && (passwordBytes < 8 || passwordBytes > 64))) {
                throw new IllegalArgumentException("Wi-Fi SSID of " + ssidBytes + " bytes (1..32) or password of "
                        + passwordBytes + " bytes (0, 8..64)");
            }
            return "Wi-Fi " + ssid;
        }
        // A Thread operational dataset: type, length, value entries, holding channel (type 0, 3 bytes),
        // PAN ID (1, 2 bytes), extended PAN ID (2, 8 bytes) and network key (5, 16 bytes).
        byte[] dataset = credentials == null || credentials.thread == null ? null : credentials.thread.operationalDataset;
        Map<Integer, Integer> lengths = new HashMap<>();
        int i = 0;
        while (dataset != null && i + 1 < dataset.length && i + 2 + (dataset[i + 1] & 0xFF) <= dataset.length) {
            lengths.put(dataset[i] & 0xFF, dataset[i + 1] & 0xFF);
            i += 2 + (dataset[i + 1] & 0xFF);
        }
        if (dataset == null || i != dataset.length || !Map.of(0, 3, 1, 2, 2, 8, 5, 16).entrySet().stream()
                .allMatch(e -> e.getValue().equals(lengths.get(e.getKey())))) {
            throw new IllegalArgumentException("no Wi-Fi credentials nor a Thread dataset with channel, PAN ID,"
                    + " extended PAN ID and network key");
        }
        return "Thread " + dataset.length + "-byte dataset";
    }

    /** AddNOC: the device joins this controller's fabric as that node, unless it is on it already. */
    private void addOperationalCredentials(Commissioning c, String network) {
        SimulatedDevice device = c.pase.device();
        int index = 1;
        while (device.fabrics.containsKey(index)) {
            index++;
        }
        if (fabricOn(device) != null) {
            finish(c, SimulatedWorld.ERR_FABRIC_CONFLICT, true);
        } else if (index > SimulatedDevice.MAX_FABRICS) {
            finish(c, SimulatedWorld.ERR_FABRIC_TABLE_FULL, true);
        } else {
            device.addFabric(new Fabric(index, fabricId, rootPublicKey, c.nodeId, vendorId, ""));
            if (network != null) {
                device.network = network;
            }
            device.closeWindow();
            Log.i(TAG, device + " commissioned as node " + c.nodeId + " (fabric index " + index + ", " + device.network + ")");
            finish(c, 0, true);
        }
    }

    /** Ends the commissioning and its PASE session; tells the listener when commissionDevice asked. */
    private void finish(Commissioning c, long errorCode, boolean tell) {
        commissioning = null;
        SimulatedWorld.close(c.pase);
        if (tell) {
            tell(listener -> listener.onCommissioningComplete(c.nodeId, errorCode));
        }
    }

    // ---- operational

    public void getConnectedDevicePointer(long nodeId, GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback callback) {
        SimulatedWorld.request(() -> {
            if (shutDown) {
                throw new IllegalStateException("the controller is shut down");
            }
            return SimulatedWorld.connect(this, nodeId);
        }, callback::onDeviceConnected, e -> callback.onConnectionFailure(nodeId, e));
    }

    public void discoverCommissionableNodes() {
        if (shutDown || !dnssd) {
            discovered = List.of();
            throw new IllegalStateException(shutDown ? "the controller is shut down" : "DNS-SD is not running");
        }
        discovered = SimulatedWorld.await(SimulatedWorld::commissionableNodes);
    }

    public DiscoveredDevice getDiscoveredDevice(int idx) {
        List<DiscoveredDevice> nodes = discovered;
        return idx >= 0 && idx < nodes.size() ? nodes.get(idx) : null;
    }

    /** The node leaves this controller's fabric. */
    public void unpairDeviceCallback(long nodeId, UnpairDeviceCallback callback) {
        SimulatedWorld.post(() -> {
            SimulatedDevice device = find(d -> fabricOn(d) != null && fabricOn(d).nodeId() == nodeId);
            if (shutDown || device == null) {
                long error = shutDown ? SimulatedWorld.ERR_CONTROLLER_SHUT_DOWN : SimulatedWorld.ERR_UNKNOWN_NODE;
                SimulatedWorld.deliver(() -> callback.onError((int) error, nodeId));
                return;
            }
            SimulatedWorld.removeFabric(device, fabricOn(device).index());
            SimulatedWorld.deliver(() -> callback.onSuccess(nodeId));
        });
    }

    public void write(WriteAttributesCallback callback, long devicePtr, List<AttributeWriteRequest> attributeList,
            int timedRequestTimeoutMs, int imTimeoutMs) {
        // timedRequestTimeoutMs and imTimeoutMs are ignored in this stub; the CHIP controller
        // sends a timed request before the write when timedRequestTimeoutMs is above zero and
        // bounds the interaction by imTimeoutMs.
        SimulatedWorld.write(callback, devicePtr, attributeList);
    }

    public void invoke(InvokeCallback callback, long devicePtr, InvokeElement invokeElement, int timedRequestTimeoutMs,
            int imTimeoutMs) {
        // As with write, timedRequestTimeoutMs and imTimeoutMs are not passed on, so the stub
        // neither sends a timed request first nor applies an interaction timeout, unlike the CHIP
        // controller.
        SimulatedWorld.invoke(callback, devicePtr, invokeElement);
    }

    /** The simulated devices emit no events, so event paths find nothing. */
    public void readPath(ReportCallback callback, long devicePtr, List<ChipAttributePath> attributePaths,
            List<ChipEventPath> eventPaths, boolean isFabricFiltered, int imTimeoutMs) {
        // imTimeoutMs is dropped as well, so the stub puts no timeout on the read, unlike the CHIP
        // controller.
        SimulatedWorld.read(callback, devicePtr, attributePaths, isFabricFiltered);
    }

    public void subscribeToPath(SubscriptionEstablishedCallback subscriptionEstablishedCallback,
            ResubscriptionAttemptCallback resubscriptionAttemptCallback, ReportCallback reportCallback, long devicePtr,
            List<ChipAttributePath> attributePaths, List<ChipEventPath> eventPaths, int minInterval, int maxInterval,
            boolean keepSubscriptions, boolean isFabricFiltered, int imTimeoutMs, Long eventMin) {
        // eventPaths, eventMin and imTimeoutMs are not passed on, so the subscription never
        // reports events and has no interaction timeout, unlike the CHIP controller, which
        // subscribes to the events as well.
        SimulatedWorld.subscribe(this, subscriptionEstablishedCallback, resubscriptionAttemptCallback, reportCallback,
                devicePtr, attributePaths, minInterval, maxInterval, keepSubscriptions, isFabricFiltered);
    }

    public void shutdownSubscriptions(int fabricIndex, long nodeId) {
        // fabricIndex is ignored in this stub, which ends every subscription this controller holds
        // to that node; the CHIP controller narrows the shutdown to the given fabric index.
        SimulatedWorld.shutdownSubscriptions(this, nodeId);
    }

    public void openPairingWindowWithPINCallback(long devicePtr, int duration, long iteration, int discriminator,
            long setupPinCode, OpenCommissioningCallback callback) {
        SimulatedWorld.openCommissioningWindow(devicePtr, duration, iteration, discriminator, setupPinCode, callback);
    }
}
