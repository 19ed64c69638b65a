// Stand-in for Play services' Matter CommissioningWindow: the open window a shared device is
// reached through (discriminator, passcode).
package com.google.android.gms.home.matter.commissioning;

import com.google.android.gms.home.matter.common.Discriminator;

public final class CommissioningWindow {
    private final Discriminator discriminator;
    private final long passcode;

    private CommissioningWindow(Builder b) {
        discriminator = b.discriminator;
        passcode = b.passcode;
    }

    public static Builder builder() { return new Builder(); }

    public Discriminator getDiscriminator() { return discriminator; }
    public long getPasscode() { return passcode; }

    public static final class Builder {
        private Discriminator discriminator;
        private long passcode;

        public Builder setDiscriminator(Discriminator discriminator) { this.discriminator = discriminator; return this; }
        public Builder setPasscode(long passcode) { this.passcode = passcode; return this; }
        /** No one reads when the window opened nor how long it stays open, so neither is kept. */
        public Builder setWindowOpenMillis(long millis) { return this; }
        public Builder setDurationSeconds(int seconds) { return this; }
        public CommissioningWindow build() { return new CommissioningWindow(this); }
    }
}
