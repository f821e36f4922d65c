/*
 * A singleton of fixed layout sizes: a 20 gutter, a 16 card corner radius and a 12 cover corner
 * radius, each read through a getter.
 */
package com.brasatia.music.ui;

public final class Dimens {

    public static final Dimens INSTANCE = new Dimens();
    private static final float gutter = 20.0f;
    private static final float radiusCard = 16.0f;
    private static final float radiusCover = 12.0f;

    private Dimens() {}

    public final float getGutter() {
        return gutter;
    }

    public final float getRadiusCard() {
        return radiusCard;
    }

    public final float getRadiusCover() {
        return radiusCover;
    }
}
