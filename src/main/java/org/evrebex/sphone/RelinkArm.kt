package org.evrebex.sphone

import org.json.JSONObject

/** Runs one `arm` call when relinking. */
class RelinkArm {
    /**
     * Same call as OnceArm; each run makes a new request.
     */
    fun run(): JSONObject = PhoneNet.arm()
}
