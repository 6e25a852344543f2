package org.evrebex.sphone

/** Charges the toll for the call [id] to [addr] at [rate]; [addr] must be set by then. */
class CallToll(private val model: PhoneModel, private val id: String, private val addr: String?, private val rate: Int) {
    suspend fun run() {
        // Throws NullPointerException if addr is still null when this runs.
        model.toll(id, addr!!, rate)
    }
}
