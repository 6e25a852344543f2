package org.evrebex.sphone

import org.json.JSONObject

/** Runs one `who` call. */
class OnceWho {
    /**
     * Each run makes a fresh who call and returns its JSON.
     */
    fun run(): JSONObject = PhoneNet.who()
}
