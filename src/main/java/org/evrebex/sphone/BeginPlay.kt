package org.evrebex.sphone

import kotlinx.coroutines.delay

/**
 * Counts down the remaining seconds of the item [id] once per second while [token] is still the
 * current play token, skipping ticks while playback is paused. When the countdown ends, the
 * playing state of that item is cleared.
 */
class BeginPlay(
    private val total: Int,
    private val token: Int,
    private val id: String,
) {
    suspend fun run() {
        var sec = total
        // Total zero or less skips ticking; total 3 shows 2, 1, 0, then clears.
        if (sec > 0) {
            delay(1_000L)
            while (true) {
                // A newer play changes the token and ends this countdown silently.
                val keepGoing = synchronized(PhoneModel.lock) { PhoneModel.playToken == token }
                if (!keepGoing) return
                // Paused ticks keep the count but still wait and recheck the token.
                if (!PhoneModel.flow.value.playingPaused) {
                    sec--
                    while (true) {
                        val c = PhoneModel.flow.value
                        val n = if (c.playingId != id) {
                            c
                        } else {
                            c.copy(
                                playingLeft = sec,
                            )
                        }
                        // Retry on a concurrent update so no other field change is lost.
                        if (PhoneModel.flow.compareAndSet(c, n)) break
                    }
                }
                if (sec <= 0) break
                delay(1_000L)
            }
        }
        // Recheck so a superseded countdown cannot clear a newer play.
        val same = synchronized(PhoneModel.lock) { PhoneModel.playToken == token }
        if (same) {
            while (true) {
                val c = PhoneModel.flow.value
                val n = if (c.playingId != id) {
                    c
                } else {
                    c.copy(
                        status = if (c.status == "Playing." || c.status == "Paused.") "Ready." else c.status,
                        playingId = "",
                        playingLeft = 0,
                        playingPaused = false,
                    )
                }
                if (PhoneModel.flow.compareAndSet(c, n)) return
            }
        }
    }
}
