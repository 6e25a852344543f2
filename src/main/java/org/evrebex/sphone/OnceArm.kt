package org.evrebex.sphone

import org.json.JSONObject

/** Runs one `arm` call. */
class OnceArm {
    /**
     * Each run makes a fresh arm call and returns its JSON.
     */
    fun run(): JSONObject = PhoneNet.arm()
}
