// Stand-in for Google's CHIP controller (not served): told when a subscription was lost and is retried.
package chip.devicecontroller;

@FunctionalInterface
public interface ResubscriptionAttemptCallback {
    void onResubscriptionAttempt(long terminationCause, long nextResubscribeIntervalMsec);
}
