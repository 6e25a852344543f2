package org.evrebex.sphone

/** Runs the model's connect fee step. */
class CallConnect(private val model: PhoneModel) {
    suspend fun run() {
        // No id, address or rate is passed, unlike the toll step.
        model.connectFee()
    }
}
