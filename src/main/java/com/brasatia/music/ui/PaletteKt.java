package com.brasatia.music.ui;

import B0.l_2;

import a0.H_2;

/**
 * Holds the two fixed schemes Palette switches between, plus shared font weights.
 */
public final class PaletteKt {
    /**
     * Package-private so only code in this package, such as Palette, swaps them in.
     */
    static final Scheme DarkScheme;
    static final Scheme LightScheme;
    private static final l_2 Medium;
    private static final l_2 SemiBold;
    private static final l_2 Bold;
    public static final l_2 getBold() {
        return Bold;
    }

    public static final l_2 getMedium() {
        return Medium;
    }

    public static final l_2 getSemiBold() {
        return SemiBold;
    }

    static {
        // Ten colors then the dark flag; argument order must match the Scheme constructor.
        DarkScheme = new Scheme(H_2.c(4278913807L), H_2.c(4279505948L), H_2.c(4279703327L),
                H_2.c(4280229674L), H_2.c(4294309367L), H_2.c(4288388008L), H_2.c(4285229944L),
                H_2.c(4294916971L), H_2.c(4286274815L), H_2.c(4280492846L), true, null);
        LightScheme = new Scheme(H_2.c(4294112247L), H_2.c(4294967295L), H_2.c(4294967295L),
                H_2.c(4293914869L), H_2.c(4279571740L), H_2.c(4283782495L), H_2.c(4285953667L),
                H_2.c(4294259291L), H_2.c(4285156351L), H_2.c(4293191148L), false, null);
        l_2 companion = l_2.p;
        Medium = l_2.r;
        SemiBold = l_2.s;
        Bold = l_2.t;
    }
}
