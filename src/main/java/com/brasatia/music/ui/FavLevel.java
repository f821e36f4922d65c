/*
 * Three favourite levels, from none through single to both.
 */
package com.brasatia.music.ui;

public enum FavLevel {
    NONE,
    SINGLE,
    BOTH;
}
