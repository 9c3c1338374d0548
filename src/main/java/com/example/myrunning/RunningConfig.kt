package com.example.myrunning

/**
 * Running settings. FileManager stores the fields in this order, and the defaults are the values
 * it falls back to.
 */
data class RunningConfig(
    val paceMin: Int = 6,
    val paceSec: Int = 0,
    val strideCm: Int = 70,
    val skipCount: Int = 0,
    val intStartKm: Float = 0f,
    val intPaceMin: Int = 5,
    val intPaceSec: Int = 0,
    val intDurKm: Float = 0f,
    val intDurMin: Float = 0f,
    val intRepeat: Int = 0
)
