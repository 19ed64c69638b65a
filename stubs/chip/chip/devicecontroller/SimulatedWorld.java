// Stand-in for Google's CHIP controller (not served): the in-memory world of simulated devices that
// outlives controllers, its sessions and subscriptions, and the "chip" thread every callback runs on.
package chip.devicecontroller;

import android.util.Log;
import chip.devicecontroller.SimulatedDevice.Fabric;
import chip.devicecontroller.SimulatedDevice.Path;
import chip.devicecontroller.model.AttributeState;
import chip.devicecontroller.model.AttributeWriteRequest;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.ChipPathId;
import chip.devicecontroller.model.ClusterState;
import chip.devicecontroller.model.EndpointState;
import chip.devicecontroller.model.InvokeElement;
import chip.devicecontroller.model.NodeState;
import chip.devicecontroller.model.Status;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import matter.onboardingpayload.CommissioningFlow;
import matter.onboardingpayload.DiscoveryCapability;
import matter.onboardingpayload.ManualOnboardingPayloadGenerator;
import matter.onboardingpayload.OnboardingPayload;
import matter.onboardingpayload.QRCodeOnboardingPayloadGenerator;
import matter.tlv.AnonymousTag;
import matter.tlv.ContextSpecificTag;
import matter.tlv.Element;
import matter.tlv.StructureValue;
import matter.tlv.TlvReader;
import matter.tlv.TlvWriter;

final class SimulatedWorld {
    static final String TAG = "ChipStandIn";

    // Error codes the stand-in hands to listeners: non-zero, one per cause.
    static final long ERR_INVALID_SETUP_CODE = 1;
    static final long ERR_NO_BLE_CONNECTION = 2;
    static final long ERR_CONTROLLER_SHUT_DOWN = 3;
    static final long ERR_NOT_IN_PASE = 4;
    static final long ERR_ATTESTATION_FAILED = 5;
    static final long ERR_BAD_NETWORK_CREDENTIALS = 6;
    static final long ERR_FAIL_SAFE_EXPIRED = 7;
    static final long ERR_FABRIC_CONFLICT = 8;
    static final long ERR_FABRIC_TABLE_FULL = 9;
    static final long ERR_COMMISSIONING_ABORTED = 10;
    static final long ERR_UNKNOWN_NODE = 11;
    static final long ERR_FABRIC_REMOVED = 12;
    static final long ERR_TRANSFER_FAILED = 13;

    static final int BDX_BLOCK_SIZE = 1024;

    /** A failure with an IM status (or a cluster-specific status) that the device answered. */
    static final class StatusError extends RuntimeException {
        final int code;

        StatusError(Status.Code status, String message) {
            this(status.getId(), status.toString(), message);
        }

        StatusError(int code, String name, String message) {
            super(name + String.format(" (0x%02X): ", code) + message);
            this.code = code;
        }
    }

    /** What a device pointer stands for: a PASE (fabric index 0) or CASE session of a controller. */
    record Session(long handle, SimulatedDevice device, ChipDeviceController controller, int fabricIndex) {
    }

    record Subscription(long id, Session session, List<ChipAttributePath> paths, boolean fabricFiltered,
            ReportCallback report, ResubscriptionAttemptCallback resubscription, int maxInterval) {
    }

    // All of the world's state is touched on the chip thread only.
    static final List<SimulatedDevice> devices = new ArrayList<>();
    static final List<ChipDeviceController> controllers = new ArrayList<>();
    private static final Map<Long, Session> sessions = new LinkedHashMap<>();
    private static final List<Subscription> subscriptions = new ArrayList<>();
    private static long nextHandle = 1;
    private static long nextSubscriptionId = 1;

    private static final ScheduledExecutorService CHIP = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "chip");
        thread.setDaemon(true);
        return thread;
    });

    private SimulatedWorld() {
    }

    // ---- the chip thread

    static void post(Runnable task) {
        CHIP.execute(() -> run(task));
    }

    static void later(Runnable task, long delayMs) {
        CHIP.schedule(() -> run(task), delayMs, TimeUnit.MILLISECONDS);
    }

    /** Runs on the chip thread and waits for the answer (for a call that answers at once). */
    static <T> T await(Supplier<T> task) {
        try {
            return CHIP.submit(task::get).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Log.e(TAG, "chip task failed", t);
        } finally {
            reportChanges();
        }
    }

    /** Calls the app's callback; one that throws is logged and the chip thread goes on. */
    static void deliver(Runnable callback) {
        try {
            callback.run();
        } catch (Throwable t) {
            Log.e(TAG, "a callback threw", t);
        }
    }

    /** Does the work on the chip thread, then calls exactly one of the two callbacks. */
    static <T> void request(Supplier<T> work, Consumer<T> onSuccess, Consumer<Exception> onError) {
        post(() -> {
            T result;
            try {
                result = work.get();
            } catch (RuntimeException e) {
                if (!(e instanceof StatusError)) {
                    Log.w(TAG, "request failed", e);
                }
                deliver(() -> onError.accept(e));
                return;
            }
            deliver(() -> onSuccess.accept(result));
        });
    }

    // ---- sessions

    static Session open(SimulatedDevice device, ChipDeviceController controller, int fabricIndex) {
        Session session = new Session(nextHandle++, device, controller, fabricIndex);
        sessions.put(session.handle(), session);
        return session;
    }

    static Session session(long devicePtr) {
        Session session = sessions.get(devicePtr);
        if (session == null || session.controller().shutDown) {
            throw new IllegalStateException("no session for device pointer " + devicePtr);
        }
        return session;
    }

    /** The session, checked to reach that cluster on that endpoint. */
    static Session session(long devicePtr, int endpoint, long cluster) {
        Session session = session(devicePtr);
        Status.Code missing = session.device().lookup(endpoint, cluster, -1);
        if (missing != null) {
            throw new StatusError(missing, "endpoint " + endpoint + " has no cluster " + ChipIdLookup.clusterIdToName(cluster));
        }
        return session;
    }

    /** Ends the session and, silently, the subscriptions made over it. */
    static void close(Session session) {
        sessions.remove(session.handle());
        subscriptions.removeIf(s -> s.session() == session);
    }

    /** A CASE session to the newest device that has the controller's fabric with that node id. */
    static long connect(ChipDeviceController controller, long nodeId) {
        for (int i = devices.size() - 1; i >= 0; i--) {
            SimulatedDevice device = devices.get(i);
            Fabric fabric = controller.fabricOn(device);
            if (fabric != null && fabric.nodeId() == nodeId) {
                for (Session s : sessions.values()) {
                    if (s.device() == device && s.controller() == controller && s.fabricIndex() == fabric.index()) {
                        return s.handle();
                    }
                }
                return open(device, controller, fabric.index()).handle();
            }
        }
        throw new IllegalStateException("node " + nodeId + " is not commissioned on fabric " + controller.fabricId);
    }

    static void controllerShutDown(ChipDeviceController controller) {
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.controller() == controller) {
                close(s);
            }
        }
        controllers.remove(controller);
    }

    /** The device leaves a fabric: its sessions end, its subscriptions are told they were lost. */
    static void removeFabric(SimulatedDevice device, int index) {
        device.removeFabric(index);
        for (Subscription sub : new ArrayList<>(subscriptions)) {
            if (sub.session().device() == device && sub.session().fabricIndex() == index) {
                subscriptions.remove(sub);
                // The subscription is already removed, so this single call is all that follows and
                // nothing is retried, unlike the CHIP client, which keeps resubscribing after a
                // lost subscription. The next interval given is just maxInterval in milliseconds,
                // e.g. 60 s gives 60000.
                post(() -> deliver(() -> sub.resubscription().onResubscriptionAttempt(
                        ERR_FABRIC_REMOVED, sub.maxInterval() * 1000L)));
            }
        }
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.device() == device && s.fabricIndex() == index) {
                close(s);
            }
        }
    }

    /** The devices found by DNS-SD: those with an open commissioning window. */
    static List<DiscoveredDevice> commissionableNodes() {
        List<DiscoveredDevice> found = new ArrayList<>();
        for (SimulatedDevice d : devices) {
            if (d.window != CommissioningWindowStatus.WindowNotOpen) {
                DiscoveredDevice node = new DiscoveredDevice();
                node.instanceName = d.instanceName;
                node.vendorId = (long) d.vendorId;
                node.productId = (long) d.productId;
                node.discriminator = (long) d.windowDiscriminator;
                node.commissioningMode = d.window;
                found.add(node);
            }
        }
        return found;
    }

    // ---- attributes

    /** The attribute's TLV; the device computes WindowStatus, CurrentFabricIndex and Fabrics. */
    static byte[] value(Session session, Path a, boolean fabricFiltered) {
        SimulatedDevice device = session.device();
        byte[] stored = device.get(a.endpoint(), a.cluster(), a.attribute());
        if (stored != null) {
            return stored;
        }
        if (a.cluster() == 0x3C) {
            return SimulatedDevice.uint(device.window.ordinal());
        }
        if (a.attribute() == 0x05) {
            return SimulatedDevice.uint(session.fabricIndex());
        }
        TlvWriter w = new TlvWriter().startArray(AnonymousTag.INSTANCE);
        for (Fabric f : fabrics(session, fabricFiltered)) {
            w.startStructure(AnonymousTag.INSTANCE)
                    .put(new ContextSpecificTag(1), f.rootPublicKey())
                    .putUnsigned(new ContextSpecificTag(2), f.vendorId())
                    .putUnsigned(new ContextSpecificTag(3), f.fabricId())
                    .putUnsigned(new ContextSpecificTag(4), f.nodeId())
                    .put(new ContextSpecificTag(5), f.label())
                    .putUnsigned(new ContextSpecificTag(0xFE), f.index())
                    .endStructure();
        }
        return w.endArray().getEncoded();
    }

    /** All fabrics, or (filtered) the session's own only. */
    static List<Fabric> fabrics(Session session, boolean fabricFiltered) {
        List<Fabric> list = new ArrayList<>();
        for (Fabric f : session.device().fabrics.values()) {
            if (!fabricFiltered || f.index() == session.fabricIndex()) {
                list.add(f);
            }
        }
        return list;
    }

    private static boolean matches(ChipPathId id, long value) {
        return id.isWildcard() || id.getId() == value;
    }

    private static boolean matches(ChipAttributePath p, Path a) {
        return matches(p.getEndpointId(), a.endpoint()) && matches(p.getClusterId(), a.cluster())
                && matches(p.getAttributeId(), a.attribute());
    }

    /** The attributes the paths reach; each concrete path that does not exist goes to onMissing. */
    private static List<Path> expand(Session session, List<ChipAttributePath> paths,
            ReportCallback onMissing) {
        List<Path> found = new ArrayList<>();
        for (ChipAttributePath p : paths) {
            for (Path a : session.device().paths()) {
                if (matches(p, a) && !found.contains(a)) {
                    found.add(a);
                }
            }
            if (!p.getEndpointId().isWildcard() && !p.getClusterId().isWildcard() && !p.getAttributeId().isWildcard()) {
                Status.Code missing = session.device().lookup((int) p.getEndpointId().getId(),
                        p.getClusterId().getId(), p.getAttributeId().getId());
                if (missing != null) {
                    StatusError error = new StatusError(missing, "no attribute at " + p);
                    deliver(() -> onMissing.onError(p, null, error));
                }
            }
        }
        return found;
    }

    private static NodeState state(Session session, List<Path> paths, boolean fabricFiltered) {
        Map<Integer, EndpointState> endpoints = new TreeMap<>();
        for (Path a : paths) {
            endpoints.computeIfAbsent(a.endpoint(), e -> new EndpointState(new TreeMap<>())).getClusterStates()
                    .computeIfAbsent(a.cluster(), c -> new ClusterState(new TreeMap<>(), null)).getAttributeStates()
                    .put(a.attribute(), new AttributeState(value(session, a, fabricFiltered)));
        }
        return new NodeState(endpoints);
    }

    static void read(ReportCallback callback, long devicePtr, List<ChipAttributePath> paths, boolean fabricFiltered) {
        post(() -> {
            Session session;
            try {
                session = session(devicePtr);
            } catch (RuntimeException e) {
                deliver(() -> callback.onError(null, null, e));
                return;
            }
            NodeState state = state(session, expand(session, paths, callback), fabricFiltered);
            deliver(() -> callback.onReport(state));
        });
    }

    static void subscribe(ChipDeviceController controller, SubscriptionEstablishedCallback established,
            ResubscriptionAttemptCallback resubscription, ReportCallback report, long devicePtr,
            List<ChipAttributePath> paths, int minInterval, int maxInterval, boolean keepSubscriptions,
            boolean fabricFiltered) {
        post(() -> {
            Session session;
            try {
                session = session(devicePtr);
                if (minInterval < 0 || maxInterval < minInterval) {
                    throw new StatusError(Status.Code.InvalidAction,
                            "intervals " + minInterval + ".." + maxInterval + " s are not a range");
                }
            } catch (RuntimeException e) {
                deliver(() -> report.onError(null, null, e));
                return;
            }
            if (!keepSubscriptions) {
                subscriptions.removeIf(s -> s.session().controller() == controller && s.session().device() == session.device());
            }
            NodeState state = state(session, expand(session, paths, report), fabricFiltered);
            // minInterval is only range-checked and maxInterval only kept for the resubscription
            // call. reportChanges sends a report after every task that changed a matching
            // attribute. A Matter subscription instead holds reports back until minInterval has
            // passed and sends an empty keep-alive report by maxInterval.
            Subscription sub = new Subscription(nextSubscriptionId++, session, paths, fabricFiltered, report,
                    resubscription, maxInterval);
            subscriptions.add(sub);
            deliver(() -> report.onReport(state));
            deliver(() -> established.onSubscriptionEstablished(sub.id()));
        });
    }

    static void shutdownSubscriptions(ChipDeviceController controller, long nodeId) {
        post(() -> subscriptions.removeIf(s -> s.session().controller() == controller
                && s.session().device().fabrics.containsKey(s.session().fabricIndex())
                && s.session().device().fabrics.get(s.session().fabricIndex()).nodeId() == nodeId));
    }

    /** Tells each subscription of what changed in its paths, after the task that changed it. */
    private static void reportChanges() {
        for (SimulatedDevice device : devices) {
            if (device.changed.isEmpty()) {
                continue;
            }
            List<Path> changed = new ArrayList<>(device.changed);
            device.changed.clear();
            for (Subscription sub : subscriptions) {
                if (sub.session().device() != device) {
                    continue;
                }
                List<Path> hits = changed.stream()
                        .filter(a -> sub.paths().stream().anyMatch(p -> matches(p, a))).toList();
                if (!hits.isEmpty()) {
                    NodeState state = state(sub.session(), hits, sub.fabricFiltered());
                    post(() -> {
                        if (subscriptions.contains(sub)) {
                            deliver(() -> sub.report().onReport(state));
                        }
                    });
                }
            }
        }
    }

    // ---- writes

    static void write(WriteAttributesCallback callback, long devicePtr, List<AttributeWriteRequest> requests) {
        post(() -> {
            Session session;
            try {
                session = session(devicePtr);
            } catch (RuntimeException e) {
                deliver(() -> callback.onError(null, e));
                return;
            }
            for (AttributeWriteRequest r : requests) {
                ChipAttributePath path = ChipAttributePath.newInstance(r.getEndpointId(), r.getClusterId(), r.getAttributeId());
                Status status = new Status(writeAttribute(session, (int) r.getEndpointId().getId(),
                        r.getClusterId().getId(), r.getAttributeId().getId(), r.getTlvByteArray()));
                deliver(() -> callback.onResponse(path, status));
            }
        });
    }

    /** Stores the value (a value the device computes is read-only); answers the write's status. */
    static Status.Code writeAttribute(Session session, int endpoint, long cluster, long attribute, byte[] tlv) {
        SimulatedDevice device = session.device();
        Status.Code missing = device.lookup(endpoint, cluster, -1);
        if (missing != null) {
            return missing;
        }
        // Only the attributes computed per read (WindowStatus, CurrentFabricIndex, Fabrics) refuse
        // writes. Every stored attribute, VendorID and SoftwareVersion included, takes any single
        // TLV element of any type. A Matter device answers UnsupportedWrite for read-only
        // attributes and rejects values of the wrong type or out of range.
        if (device.lookup(endpoint, cluster, attribute) == null && device.get(endpoint, cluster, attribute) == null) {
            return Status.Code.UnsupportedWrite;
        }
        if (!isOneElement(tlv)) {
            return Status.Code.InvalidDataType;
        }
        device.set(endpoint, cluster, attribute, tlv);
        return Status.Code.Success;
    }

    /** An attribute's data is exactly one TLV element. */
    private static boolean isOneElement(byte[] tlv) {
        try {
            TlvReader reader = new TlvReader(tlv);
            reader.skipElement();
            return reader.isEndOfTlv();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- commands

    static void invoke(InvokeCallback callback, long devicePtr, InvokeElement element) {
        post(() -> {
            int endpoint = (int) element.getEndpointId().getId();
            long cluster = element.getClusterId().getId();
            long command = element.getCommandId().getId();
            InvokeElement response = InvokeElement.newInstance(element.getEndpointId(), element.getClusterId(),
                    element.getCommandId(), null, null);
            long status;
            try {
                Session session = session(devicePtr);
                Status.Code missing = session.device().lookup(endpoint, cluster, -1);
                // A cluster the simulated device does not model takes any command.
                status = missing == Status.Code.UnsupportedEndpoint ? missing.getId() : missing != null ? 0
                        : command(session, endpoint, cluster, command, fields(element.getTlvByteArray()));
            } catch (StatusError e) {
                status = e.code;
            } catch (RuntimeException e) {
                deliver(() -> callback.onError(e));
                return;
            }
            long successCode = status;
            deliver(() -> callback.onResponse(response, successCode));
        });
    }

    /** The command's fields by context tag, from a TLV structure. */
    private static Map<Integer, Object> fields(byte[] tlv) {
        Map<Integer, Object> fields = new HashMap<>();
        TlvReader reader = new TlvReader(tlv);
        Element element = reader.peekElement();
        if (!(element.getValue() instanceof StructureValue)) {
            throw new StatusError(Status.Code.InvalidCommand, "command fields are not a TLV structure");
        }
        reader.enterStructure(element.getTag());
        while (!reader.isEndOfContainer()) {
            Element field = reader.peekElement();
            fields.put(((ContextSpecificTag) field.getTag()).getTagNumber(), field.getValue().toAny());
            reader.skipElement();
        }
        return fields;
    }

    /** The fields of a cluster object's call: tag i is values[i]. */
    static Map<Integer, Object> fields(Object... values) {
        Map<Integer, Object> fields = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            fields.put(i, values[i] instanceof Optional<?> o ? o.orElse(null) : values[i]);
        }
        return fields;
    }

    private static long arg(Map<Integer, Object> fields, int tag, long min, long max) {
        if (!(fields.get(tag) instanceof Number n)) {
            throw new StatusError(Status.Code.InvalidCommand, "field " + tag + " is missing");
        }
        long value = n.longValue();
        if (value < min || value > max) {
            throw new StatusError(Status.Code.ConstraintError, "field " + tag + " = " + value + " is not in " + min + ".." + max);
        }
        return value;
    }

    /**
     * Runs a command on a cluster the endpoint holds and answers its result (0, or the status of a
     * command whose response carries one). Commands the simulated device does not model are accepted.
     */
    static long command(Session session, int endpoint, long cluster, long command, Map<Integer, Object> f) {
        SimulatedDevice d = session.device();
        switch ((int) cluster) {
            case 0x06 -> { // OnOff: Off, On, Toggle
                if (command <= 2) {
                    boolean on = command == 2
                            ? !new TlvReader(d.get(endpoint, 6, 0)).getBool(AnonymousTag.INSTANCE) : command == 1;
                    d.set(endpoint, 6, 0, SimulatedDevice.bool(on));
                }
            }
            case 0x08 -> { // LevelControl: MoveToLevel, MoveToLevelWithOnOff
                if (command == 0 || command == 4) {
                    // Only the level is read: TransitionTime (field 1) and the option fields are
                    // ignored and the level jumps at once, where a Matter light moves over the
                    // transition time.
                    long level = arg(f, 0, 0, 254);
                    d.set(endpoint, 8, 0, SimulatedDevice.uint(level));
                    if (command == 4 && d.lookup(endpoint, 6, 0) == null) {
                        d.set(endpoint, 6, 0, SimulatedDevice.bool(level > 0));
                    }
                }
            }
            case 0x300 -> { // ColorControl: MoveToHueAndSaturation, MoveToColorTemperature
                if (command == 0x06) {
                    long hue = arg(f, 0, 0, 254);
                    long saturation = arg(f, 1, 0, 254);
                    d.set(endpoint, 0x300, 0, SimulatedDevice.uint(hue));
                    d.set(endpoint, 0x300, 1, SimulatedDevice.uint(saturation));
                } else if (command == 0x0A) {
                    d.set(endpoint, 0x300, 7, SimulatedDevice.uint(arg(f, 0, 0, 65279)));
                }
            }
            case 0x102 -> { // WindowCovering: UpOrOpen, DownOrClose, StopMotion, GoToLift/TiltPercentage
                if (command == 0 || command == 1) {
                    cover(d, endpoint, 0x0B, command == 0 ? 0 : 10000);
                    cover(d, endpoint, 0x0C, command == 0 ? 0 : 10000);
                } else if (command == 2) {
                    d.set(endpoint, 0x102, 0x0B, d.get(endpoint, 0x102, 0x0E));
                    d.set(endpoint, 0x102, 0x0C, d.get(endpoint, 0x102, 0x0F));
                } else if (command == 5 || command == 8) {
                    cover(d, endpoint, command == 5 ? 0x0B : 0x0C, arg(f, 0, 0, 10000));
                }
            }
            case 0x03 -> { // Identify
                if (command == 0) {
                    // IdentifyTime is only stored and stays at the written value, where a Matter
                    // device counts it down each second.
                    d.set(endpoint, 3, 0, SimulatedDevice.uint(arg(f, 0, 0, 0xFFFF)));
                }
            }
            case 0x3C -> { // AdministratorCommissioning: RevokeCommissioning
                if (command == 2) {
                    if (d.window == CommissioningWindowStatus.WindowNotOpen) {
                        throw new StatusError(4, "WindowNotOpen", "no commissioning window is open");
                    }
                    d.closeWindow();
                }
            }
            case 0x3E -> { // OperationalCredentials: RemoveFabric, answered by NOCResponse's status
                if (command == 0x0A) {
                    int index = (int) arg(f, 0, 0, 255);
                    if (!d.fabrics.containsKey(index)) {
                        return 11; // InvalidFabricIndex
                    }
                    removeFabric(d, index);
                }
            }
            case 0x2A -> { // OtaSoftwareUpdateRequestor: AnnounceOTAProvider
                if (command == 0) {
                    long provider = arg(f, 0, Long.MIN_VALUE, Long.MAX_VALUE);
                    arg(f, 1, 0, 0xFFFE);
                    arg(f, 2, 0, 2);
                    arg(f, 4, 0, 0xFFFE);
                    Fabric fabric = d.fabrics.get(session.fabricIndex());
                    if (fabric == null) {
                        throw new StatusError(Status.Code.UnsupportedAccess, "announcing a provider needs a fabric");
                    }
                    post(() -> queryImage(d, fabric, provider));
                }
            }
            default -> {
            }
        }
        return 0;
    }

    /** AdministratorCommissioning OpenCommissioningWindow with the bounds of the specification. */
    static void openCommissioningWindow(long devicePtr, int duration, long iteration, int discriminator, long pin,
            OpenCommissioningCallback callback) {
        post(() -> {
            long nodeId = 0;
            String manualCode;
            String qrCode;
            try {
                Session session = session(devicePtr);
                SimulatedDevice d = session.device();
                Fabric fabric = d.fabrics.get(session.fabricIndex());
                if (fabric == null) {
                    throw new StatusError(Status.Code.UnsupportedAccess, "opening a window needs a fabric");
                }
                nodeId = fabric.nodeId();
                if (duration < 180 || duration > 900 || iteration < 1000 || iteration > 100000
                        || discriminator < 0 || discriminator > 0xFFF || !OnboardingPayload.isValidSetupPIN(pin)) {
                    throw new StatusError(Status.Code.ConstraintError, "duration " + duration + ", iteration "
                            + iteration + ", discriminator " + discriminator + " or the passcode is out of bounds");
                }
                if (d.window != CommissioningWindowStatus.WindowNotOpen) {
                    throw new StatusError(2, "Busy", "a commissioning window is open already");
                }
                OnboardingPayload payload = new OnboardingPayload(0, d.vendorId, d.productId,
                        CommissioningFlow.STANDARD.getValue(), EnumSet.of(DiscoveryCapability.ON_NETWORK),
                        discriminator, false, pin);
                manualCode = new ManualOnboardingPayloadGenerator(payload).payloadDecimalStringRepresentation();
                qrCode = new QRCodeOnboardingPayloadGenerator(payload).payloadBase38Representation();
                // iteration is only bounds-checked, and the window keeps the passcode itself. The
                // Matter command carries a PAKE verifier and salt made with that iteration count.
                d.openWindow(CommissioningWindowStatus.EnhancedWindowOpen, discriminator, pin);
                int generation = d.windowGeneration;
                later(() -> {
                    if (d.windowGeneration == generation) {
                        d.closeWindow();
                    }
                }, duration * 1000L);
            } catch (RuntimeException e) {
                Log.w(TAG, "opening a commissioning window failed", e);
                int status = e instanceof StatusError s ? s.code : Status.Code.Failure.getId();
                long node = nodeId;
                deliver(() -> callback.onError(status, node));
                return;
            }
            long node = nodeId;
            deliver(() -> callback.onSuccess(node, manualCode, qrCode));
        });
    }

    /** Moves a covering at once: target and current position take the value. */
    private static void cover(SimulatedDevice d, int endpoint, long target, long value) {
        d.set(endpoint, 0x102, target, SimulatedDevice.uint(value));
        d.set(endpoint, 0x102, target + 3, SimulatedDevice.uint(value));
    }

    // ---- OTA: the device as requestor (query image, BDX download in blocks, apply)

    private record Ota(SimulatedDevice device, long nodeId, ChipDeviceController provider, OTAProviderDelegate delegate,
            OTAProviderDelegate.QueryImageResponse image) {
        /** The next step, on the chip thread, while the provider is still started. */
        void then(Runnable step) {
            post(() -> {
                if (provider.otaProvider == delegate && !provider.shutDown) {
                    step.run();
                } else {
                    Log.w(TAG, device + ": the OTA provider was stopped; the update ends");
                }
            });
        }
    }

    private static void queryImage(SimulatedDevice device, Fabric fabric, long providerNodeId) {
        ChipDeviceController provider = controllers.stream()
                .filter(c -> c.owns(fabric) && c.nodeId == providerNodeId && !c.shutDown && c.otaProvider != null)
                .findFirst().orElse(null);
        OTAProviderDelegate delegate = provider == null ? null : provider.otaProvider;
        if (delegate == null) {
            Log.w(TAG, device + ": no OTA provider node " + providerNodeId + " answers; the image query fails");
            return;
        }
        OTAProviderDelegate.QueryImageResponse image = delegate.handleQueryImage(device.vendorId, device.productId,
                device.softwareVersion, null, null, null, null);
        if (image.status != OTAProviderDelegate.QueryImageResponseStatusEnum.UpdateAvailable) {
            Log.i(TAG, device + ": no update (" + image.status + ")");
            return;
        }
        Ota ota = new Ota(device, fabric.nodeId(), provider, delegate, image);
        delegate.handleBDXTransferSessionBegin(ota.nodeId(), image.filePath, 0);
        ota.then(() -> block(ota, 0, 0));
    }

    private static void block(Ota ota, long index, long received) {
        // Block size is fixed at 1024 and bytesToSkip at 0, where a BDX session negotiates its
        // block size.
        OTAProviderDelegate.BDXData data = ota.delegate().handleBDXQuery(ota.nodeId(), BDX_BLOCK_SIZE, index, 0);
        int length = data == null || data.data == null ? 0 : data.data.length;
        if (data == null || length == 0 && (!data.isEOF || received == 0)) {
            Log.w(TAG, ota.device() + ": block " + index + " came without data; the transfer fails");
            ota.delegate().handleBDXTransferSessionEnd(ERR_TRANSFER_FAILED, ota.nodeId());
        } else if (!data.isEOF) {
            ota.then(() -> block(ota, index + 1, received + length));
        } else {
            Log.i(TAG, ota.device() + ": received an image of " + (received + length) + " bytes");
            ota.delegate().handleBDXTransferSessionEnd(0, ota.nodeId());
            ota.then(() -> apply(ota));
        }
    }

    private static void apply(Ota ota) {
        long version = ota.image().softwareVersion;
        OTAProviderDelegate.ApplyUpdateResponse answer = ota.delegate().handleApplyUpdateRequest(ota.nodeId(), version);
        if (answer.action == OTAProviderDelegate.ApplyUpdateActionEnum.Proceed) {
            // The version changes at once. There is no wait for delayedActionTime, no reboot and
            // no NotifyUpdateApplied, all of which a Matter requestor goes through.
            ota.device().setSoftwareVersion(version, ota.image().softwareVersionString);
            Log.i(TAG, ota.device() + ": now runs software version " + version);
        }
    }
}
