// Stand-in for Play services' Matter CommissioningWindow: the open window a shared device is
// reached through (discriminator, passcode, when it opened and for how long).
package com.google.android.gms.home.matter.commissioning;

import com.google.android.gms.home.matter.common.Discriminator;

public final class CommissioningWindow {
    private final Discriminator discriminator;
    private final long passcode;
    private final long windowOpenMillis;
    private final int durationSeconds;

    private CommissioningWindow(Builder b) {
        discriminator = b.discriminator;
        passcode = b.passcode;
        windowOpenMillis = b.windowOpenMillis;
        durationSeconds = b.durationSeconds;
    }

    public static Builder builder() { return new Builder(); }

    public Discriminator getDiscriminator() { return discriminator; }
    public long getPasscode() { return passcode; }
    public long getWindowOpenMillis() { return windowOpenMillis; }
    public int getDurationSeconds() { return durationSeconds; }

    public static final class Builder {
        private Discriminator discriminator;
        private long passcode;
        private long windowOpenMillis;
        private int durationSeconds;

        public Builder setDiscriminator(Discriminator discriminator) { this.discriminator = discriminator; return this; }
        public Builder setPasscode(long passcode) { this.passcode = passcode; return this; }
        public Builder setWindowOpenMillis(long millis) { windowOpenMillis = millis; return this; }
        public Builder setDurationSeconds(int seconds) { durationSeconds = seconds; return this; }
        public CommissioningWindow build() { return new CommissioningWindow(this); }
    }
}
