// Stand-in for Google's CHIP controller (not served): one part (endpoint, cluster, attribute, event
// or command) of an interaction-model path, either a concrete id or a wildcard.
package chip.devicecontroller.model;

public final class ChipPathId {
    private final long id;
    private final boolean wildcard;

    private ChipPathId(long id, boolean wildcard) {
        this.id = id;
        this.wildcard = wildcard;
    }

    public static ChipPathId forId(long id) {
        return new ChipPathId(id, false);
    }

    public static ChipPathId forWildcard() {
        return new ChipPathId(0, true);
    }

    public long getId() {
        return id;
    }

    public boolean isWildcard() {
        return wildcard;
    }

    @Override
    public String toString() {
        return wildcard ? "*" : Long.toString(id);
    }
}
