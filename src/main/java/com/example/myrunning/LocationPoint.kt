/*
 * Pairs a distance with a millisecond time, and equality compares both fields.
 */
package com.example.myrunning

data class LocationPoint(
    val distance: Float,
    val timeMs: Long
)
