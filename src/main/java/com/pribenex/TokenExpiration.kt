package com.pribenex

import org.json.JSONObject
import java.util.Date

/**
 * Reads exp, in seconds since the epoch, from the payload of a JWT: its second dot-separated
 * part, in base64url. Returns null where the token has no readable exp.
 */
internal fun extractExpiration(decoder: (String) -> ByteArray, token: String): Date? {
    return try {
        val payload = token.split(".").getOrNull(1) ?: return null
        // The decoder takes the standard alphabet with padding.
        val base64 = payload.replace('-', '+').replace('_', '/')
        val json = JSONObject(String(decoder(base64 + "=".repeat((4 - base64.length % 4) % 4)), Charsets.UTF_8))
        if (!json.has("exp")) return null
        Date(json.getLong("exp") * 1000)
    } catch (e: Exception) {
        null
    }
}
