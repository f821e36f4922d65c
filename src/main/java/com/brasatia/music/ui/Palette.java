package com.brasatia.music.ui;

import I.U_2;
import I.c0_2;
import I.r_2;

import a0.H_2;
import a0.s_2;

/**
 * Theme colors read through an observable scheme state; apply swaps the whole scheme at once, so
 * every getter switches together.
 */
public final class Palette {

    public static final Palette INSTANCE = new Palette();

    /** Observable state holding the active color scheme. */
    private static final c0_2 scheme;
    public static final int $stable = 0;

    static {
        c0_2 state;
        // Starts on the dark scheme until apply(false) is called.
        state = r_2.L(PaletteKt.DarkScheme, U_2.s);
        scheme = state;
    }

    private Palette() {}

    private final Scheme getScheme() {
        return (Scheme) scheme.getValue();
    }

    private final void setScheme(Scheme scheme2) {
        scheme.setValue(scheme2);
    }

    /**
     * true selects the dark scheme, false the light one.
     */
    public final void apply(boolean z) {
        setScheme(z ? PaletteKt.DarkScheme : PaletteKt.LightScheme);
    }

    public final long getAccent_0d7_KjU() {
        return getScheme().getAccent_0d7_KjU();
    }

    public final long getAccent2_0d7_KjU() {
        return getScheme().getAccent2_0d7_KjU();
    }

    public final long getBg_0d7_KjU() {
        return getScheme().getBg_0d7_KjU();
    }

    public final long getBgElevated_0d7_KjU() {
        return getScheme().getBgElevated_0d7_KjU();
    }

    public final long getCard_0d7_KjU() {
        return getScheme().getCard_0d7_KjU();
    }

    public final long getCardHigh_0d7_KjU() {
        return getScheme().getCardHigh_0d7_KjU();
    }

    public final long getDivider_0d7_KjU() {
        return getScheme().getDivider_0d7_KjU();
    }

    /**
     * Favorite colors are fixed and do not follow the active scheme.
     */
    public final long getFavBoth_0d7_KjU() {
        return H_2.c(4294916912L);
    }

    public final long getFavSingle_0d7_KjU() {
        return H_2.c(4294950958L);
    }

    public final long getShadow_0d7_KjU() {
        // Shadow depends only on the dark flag, not on any other scheme field.
        if (getScheme().isDark()) {
            int ignored = s_2.h;
            return s_2.f;
        }
        return H_2.b(335544320);
    }

    public final long getTextMuted_0d7_KjU() {
        return getScheme().getTextMuted_0d7_KjU();
    }

    public final long getTextPrimary_0d7_KjU() {
        return getScheme().getTextPrimary_0d7_KjU();
    }

    public final long getTextSecondary_0d7_KjU() {
        return getScheme().getTextSecondary_0d7_KjU();
    }

    public final boolean isDark() {
        return getScheme().isDark();
    }
}
