/*
 * The two targets a favourite can be applied to.
 */
package com.brasatia.music.ui;

public enum FavTarget {
    BRASATIA,
    PLATFORM;
}
