package org.evrebex.sphone

import org.json.JSONObject

/**
 * Returns the Link's who answer unchecked; an empty reply arrives as ok false with "no Link".
 */
private suspend fun relinkGot(): JSONObject = PhoneNet.who()
