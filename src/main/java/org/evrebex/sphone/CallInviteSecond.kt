package org.evrebex.sphone

/** Posts `invite` for [id] with ten times the [rate]. */
class CallInviteSecond(private val model: PhoneModel, private val id: String, private val rate: Int) {
    fun run() {
        // Long multiply avoids Int overflow, so rate 7 posts 70.
        model.post("invite", id, rate.toLong() * 10L)
    }
}
