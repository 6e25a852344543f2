package org.evrebex.sphone

import org.json.JSONObject

/** Looks up the paymail card of [who]. */
class CallCardLookup(private val who: String) {
    /**
     * Each run does a fresh lookup; nothing is cached in this class.
     */
    fun run(): JSONObject = PhoneNet.paymail(who)
}
