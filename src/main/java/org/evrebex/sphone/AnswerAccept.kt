package org.evrebex.sphone

/** Posts `accept` for the call [id]. */
class AnswerAccept(private val model: PhoneModel, private val id: String) {
    fun run() {
        // Unlike invite, accept is posted with the call id alone.
        model.post("accept", id)
    }
}
