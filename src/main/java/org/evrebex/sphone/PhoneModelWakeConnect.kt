package org.evrebex.sphone

import kotlinx.coroutines.delay

private suspend fun PhoneModel.wakeConnect(retry: Boolean) {
    var left = if (retry) 36 else 1   // about three minutes when retrying
    while (left-- > 0) {
        if (once()) return
        // There is no pause after the last try, so 36 tries wait 35 times, or 175 s.
        if (!retry || left == 0) return
        PhoneModel.flow.value = PhoneModel.flow.value.copy(status = "Waiting for Link.", linked = false, busy = true)
        delay(5000)
    }
}
