// Stand-in for Google's CHIP controller (not served): told when a subscription is established.
package chip.devicecontroller;

@FunctionalInterface
public interface SubscriptionEstablishedCallback {
    void onSubscriptionEstablished(long subscriptionId);
}
