/*
 * Wraps startAlive for a fixed sequence number as a reusable predicate.
 */
package com.brasatia.music.ui

internal class StartAliveCheck(private val seq: Long, private val viewModel: MusicViewModel) : () -> Boolean {
    override fun invoke(): Boolean = startAlive(seq, viewModel)
}
