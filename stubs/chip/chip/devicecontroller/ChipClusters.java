// Stand-in for Google's CHIP controller (not served): the cluster objects the app calls; each is a
// device pointer and an endpoint, and forwards its commands, reads and writes to SimulatedWorld.
package chip.devicecontroller;

import chip.devicecontroller.SimulatedWorld.Session;
import chip.devicecontroller.model.Status;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import matter.tlv.AnonymousTag;
import matter.tlv.ContextSpecificTag;
import matter.tlv.TlvWriter;

public final class ChipClusters {
    private ChipClusters() {
    }

    public interface DefaultClusterCallback {
        void onSuccess();

        void onError(Exception error);
    }

    public interface IntegerAttributeCallback {
        void onSuccess(int value);

        void onError(Exception error);
    }

    public abstract static class BaseChipCluster {
        final long devicePtr;
        final int endpointId;
        final long clusterId;

        BaseChipCluster(long devicePtr, int endpointId, long clusterId) {
            this.devicePtr = devicePtr;
            this.endpointId = endpointId;
            this.clusterId = clusterId;
        }

        Session session() {
            return SimulatedWorld.session(devicePtr, endpointId, clusterId);
        }

        /** Sends a command; fields[i] is the field with context tag i. */
        void command(DefaultClusterCallback callback, long commandId, Object... fields) {
            SimulatedWorld.request(
                    () -> SimulatedWorld.command(session(), endpointId, clusterId, commandId, SimulatedWorld.fields(fields)),
                    result -> callback.onSuccess(), callback::onError);
        }

        /** Writes an attribute; a value out of the attribute's bounds (constraintError) fails with ConstraintError. */
        void write(DefaultClusterCallback callback, long attributeId, String constraintError, byte[] tlv) {
            SimulatedWorld.request(() -> {
                Session session = session();
                if (constraintError != null) {
                    throw new SimulatedWorld.StatusError(Status.Code.ConstraintError, constraintError);
                }
                Status.Code status = SimulatedWorld.writeAttribute(session, endpointId, clusterId, attributeId, tlv);
                if (status != Status.Code.Success) {
                    throw new SimulatedWorld.StatusError(status, "writing attribute "
                            + ChipIdLookup.attributeIdToName(clusterId, attributeId) + " failed");
                }
                return status;
            }, status -> callback.onSuccess(), callback::onError);
        }
    }

    public static class OnOffCluster extends BaseChipCluster {
        public OnOffCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, 0x06);
        }

        public void off(DefaultClusterCallback callback) {
            command(callback, 0x00);
        }

        public void on(DefaultClusterCallback callback) {
            command(callback, 0x01);
        }

        /** null, or 0 Off, 1 On, 2 Toggle. */
        public void writeStartUpOnOffAttribute(DefaultClusterCallback callback, Integer value) {
            boolean valid = value == null || (value >= 0 && value <= 2);
            // Out-of-range values fail here with ConstraintError before any write is made, whereas
            // the library's method encodes whatever value it gets and leaves the check to the
            // device.
            write(callback, 0x4003, valid ? null : "StartUpOnOff " + value + " is not null, 0, 1 or 2",
                    value == null ? SimulatedDevice.nul() : SimulatedDevice.uint(value));
        }
    }

    public static class LevelControlCluster extends BaseChipCluster {
        public LevelControlCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, 0x08);
        }

        public void moveToLevelWithOnOff(DefaultClusterCallback callback, Integer level, Integer transitionTime,
                Integer optionsMask, Integer optionsOverride) {
            command(callback, 0x04, level, transitionTime, optionsMask, optionsOverride);
        }
    }

    public static class ColorControlCluster extends BaseChipCluster {
        public ColorControlCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, 0x300);
        }

        public void moveToHueAndSaturation(DefaultClusterCallback callback, Integer hue, Integer saturation,
                Integer transitionTime, Integer optionsMask, Integer optionsOverride) {
            command(callback, 0x06, hue, saturation, transitionTime, optionsMask, optionsOverride);
        }

        public void moveToColorTemperature(DefaultClusterCallback callback, Integer colorTemperatureMireds,
                Integer transitionTime, Integer optionsMask, Integer optionsOverride) {
            command(callback, 0x0A, colorTemperatureMireds, transitionTime, optionsMask, optionsOverride);
        }
    }

    /** The timed forms take the timed-invoke timeout, which the simulated devices need not wait for. */
    public static class WindowCoveringCluster extends BaseChipCluster {
        public WindowCoveringCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, 0x102);
        }

        public void upOrOpen(DefaultClusterCallback callback) {
            command(callback, 0x00);
        }

        /**
         * The timeout is ignored, so this is a plain invoke; the library's timed forms use it to
         * send a timed request first.
         */
        public void upOrOpen(DefaultClusterCallback callback, int timedInvokeTimeoutMs) {
            command(callback, 0x00);
        }

        public void downOrClose(DefaultClusterCallback callback) {
            command(callback, 0x01);
        }

        public void downOrClose(DefaultClusterCallback callback, int timedInvokeTimeoutMs) {
            command(callback, 0x01);
        }

        public void stopMotion(DefaultClusterCallback callback) {
            command(callback, 0x02);
        }

        public void stopMotion(DefaultClusterCallback callback, int timedInvokeTimeoutMs) {
            command(callback, 0x02);
        }

        public void goToLiftPercentage(DefaultClusterCallback callback, Integer liftPercent100thsValue) {
            command(callback, 0x05, liftPercent100thsValue);
        }

        public void goToLiftPercentage(DefaultClusterCallback callback, Integer liftPercent100thsValue, int timedInvokeTimeoutMs) {
            command(callback, 0x05, liftPercent100thsValue);
        }

        public void goToTiltPercentage(DefaultClusterCallback callback, Integer tiltPercent100thsValue) {
            command(callback, 0x08, tiltPercent100thsValue);
        }

        public void goToTiltPercentage(DefaultClusterCallback callback, Integer tiltPercent100thsValue, int timedInvokeTimeoutMs) {
            command(callback, 0x08, tiltPercent100thsValue);
        }
    }

    public static class IdentifyCluster extends BaseChipCluster {
        public IdentifyCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, 0x03);
        }

        public void identify(DefaultClusterCallback callback, Integer identifyTime) {
            command(callback, 0x00, identifyTime);
        }
    }

    public static class UserLabelCluster extends BaseChipCluster {
        public UserLabelCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, 0x41);
        }

        /** At most 4 entries here, each label and value of 16 characters at most. */
        public void writeLabelListAttribute(DefaultClusterCallback callback,
                ArrayList<ChipStructs.UserLabelClusterLabelStruct> value) {
            // The count and the lengths are checked here and fail with ConstraintError before
            // writing; the library's method sends the list as given.
            String error = value.size() > 4 ? value.size() + " labels are more than 4" : null;
            TlvWriter w = new TlvWriter().startArray(AnonymousTag.INSTANCE);
            for (ChipStructs.UserLabelClusterLabelStruct entry : value) {
                if (entry.label == null || entry.value == null || entry.label.length() > 16 || entry.value.length() > 16) {
                    error = "label " + entry.label + " = " + entry.value + " is not two texts of 16 characters at most";
                } else {
                    w.startStructure(AnonymousTag.INSTANCE).put(new ContextSpecificTag(0), entry.label)
                            .put(new ContextSpecificTag(1), entry.value).endStructure();
                }
            }
            write(callback, 0x00, error, w.endArray().getEncoded());
        }
    }

    public static class OtaSoftwareUpdateRequestorCluster extends BaseChipCluster {
        public OtaSoftwareUpdateRequestorCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, 0x2A);
        }

        public void announceOTAProvider(DefaultClusterCallback callback, Long providerNodeID, Integer vendorID,
                Integer announcementReason, Optional<byte[]> metadataForNode, Integer endpoint) {
            command(callback, 0x00, providerNodeID, vendorID, announcementReason, metadataForNode, endpoint);
        }
    }

    public static class AdministratorCommissioningCluster extends BaseChipCluster {
        public AdministratorCommissioningCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, 0x3C);
        }

        public void readWindowStatusAttribute(IntegerAttributeCallback callback) {
            // Reads the simulated device's state directly, with no read interaction, whereas the
            // library reads the attribute from the device.
            SimulatedWorld.request(() -> session().device().window.ordinal(), callback::onSuccess, callback::onError);
        }

        public void revokeCommissioning(DefaultClusterCallback callback, int timedInvokeTimeoutMs) {
            // The timeout is ignored here as well, whereas the library sends a timed invoke.
            command(callback, 0x02);
        }
    }

    public static class OperationalCredentialsCluster extends BaseChipCluster {
        public OperationalCredentialsCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, 0x3E);
        }

        public interface FabricsAttributeCallback {
            void onSuccess(List<ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct> value);

            void onError(Exception ex);
        }

        public interface NOCResponseCallback {
            void onSuccess(Integer statusCode, Optional<Integer> fabricIndex, Optional<String> debugText);

            void onError(Exception error);
        }

        /** The session's accessing fabric, 0 over PASE. */
        public void readCurrentFabricIndexAttribute(IntegerAttributeCallback callback) {
            // Taken from the session directly, whereas the library reads this attribute from the
            // device.
            SimulatedWorld.request(() -> session().fabricIndex(), callback::onSuccess, callback::onError);
        }

        public void readFabricsAttributeWithFabricFilter(FabricsAttributeCallback callback, boolean isFabricFiltered) {
            SimulatedWorld.request(() -> {
                List<ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct> list = new ArrayList<>();
                for (SimulatedDevice.Fabric f : SimulatedWorld.fabrics(session(), isFabricFiltered)) {
                    list.add(new ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct(f.rootPublicKey().clone(),
                            f.nodeId(), f.index()));
                }
                return list;
            }, callback::onSuccess, callback::onError);
        }

        /** Answered by NOCResponse: status 0 and the index, or 11 (InvalidFabricIndex). */
        public void removeFabric(NOCResponseCallback callback, Integer fabricIndex) {
            SimulatedWorld.request(
                    () -> SimulatedWorld.command(session(), endpointId, clusterId, 0x0A, SimulatedWorld.fields(fabricIndex)),
                    status -> callback.onSuccess((int) (long) status,
                            status == 0 ? Optional.of(fabricIndex) : Optional.empty(), Optional.empty()),
                    callback::onError);
        }
    }
}
