package org.evrebex.sphone

/** Posts `invite` for [id] with ten times the [rate]. */
class CallInviteFirst(private val model: PhoneModel, private val id: String, private val rate: Int) {
    fun run() {
        // Widened to Long before multiplying to avoid Int overflow; rate 25 posts 250.
        model.post("invite", id, rate.toLong() * 10L)
    }
}
