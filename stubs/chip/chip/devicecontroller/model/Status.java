// Stand-in for Google's CHIP controller (not served): an interaction-model status (Matter core
// specification, the IM status codes).
package chip.devicecontroller.model;

public final class Status {
    /**
     * Holds only some IM status codes; the Matter specification defines more, such as Busy (0x9C).
     */
    public enum Code {
        Success(0x00),
        Failure(0x01),
        UnsupportedAccess(0x7E),
        UnsupportedEndpoint(0x7F),
        InvalidAction(0x80),
        InvalidCommand(0x85),
        UnsupportedAttribute(0x86),
        ConstraintError(0x87),
        UnsupportedWrite(0x88),
        InvalidDataType(0x8D),
        UnsupportedCluster(0xC3);

        private final int id;

        Code(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private final Code status;

    public Status(Code status) {
        this.status = status;
    }

    public Code getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return status + String.format(" (0x%02X)", status.getId());
    }
}
