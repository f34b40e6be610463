/*
 * Holds the normalized server origin, validated display URL and Set-Cookie values.
 */
package com.pellabex.android

data class PairingResult(
    val server: String,
    val target: String,
    val cookies: List<String>,
)
