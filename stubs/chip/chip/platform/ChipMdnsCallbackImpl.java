// Stand-in for Google's CHIP controller (not served): the platform's DNS-SD callback, which here holds nothing.
package chip.platform;

public class ChipMdnsCallbackImpl {
    public ChipMdnsCallbackImpl() {
    }
}
