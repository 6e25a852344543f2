package org.evrebex.sphone

/** Posts `hangup` for the id held in the second part of [snap]. */
class DisconnectHangup(private val model: PhoneModel, private val snap: Pair<String, String>) {
    fun run() {
        // Only the second element is posted; the first is ignored here.
        model.post("hangup", snap.second)
    }
}
