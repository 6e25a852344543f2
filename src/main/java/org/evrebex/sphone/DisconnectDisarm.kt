package org.evrebex.sphone

/** Disarms [armId] unless it is empty. */
class DisconnectDisarm(private val armId: String) {
    fun run() {
        // An empty armId skips the network call entirely.
        if (armId.isNotEmpty()) PhoneNet.disarm(armId)
    }
}
