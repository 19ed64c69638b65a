// Stand-in for Play services' Matter Discriminator: a device's 12-bit (long) discriminator.
package com.google.android.gms.home.matter.common;

public final class Discriminator {
    private final int longValue;

    private Discriminator(int longValue) { this.longValue = longValue; }

    public static Discriminator forLongValue(int value) {
        if (value < 0 || value > 0xFFF) {
            throw new IllegalArgumentException("discriminator out of range 0..4095: " + value);
        }
        return new Discriminator(value);
    }

    @Override
    public String toString() { return "Discriminator{longValue=" + longValue + "}"; }
}
