package org.evrebex.sphone

import java.net.InetAddress
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to Link through the local door port and to the house and web services over the net.
 */
object PhoneNet {
    const val HOST = "relay.example"
    const val HOUSE = "12QN7eMTWXQepkXAdMoX76fAdTpmSyT99R"
    const val ORACLE = "1M7DYoEPn8Svy2tBAhr8tDTsRERHjQVTmq"

    private val json = "application/json; charset=utf-8".toMediaType()

    // The house name always resolves to its pinned address; every other name goes to the system resolver.
    private val dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // The setting sphone.web, where a run gives it, points every web name at that address.
            System.getProperty("sphone.web")?.let { return listOf(InetAddress.getByName(it)) }
            // Matches the name case-insensitively and needs no DNS query.
            if (hostname.equals(HOST, true)) {
                return listOf(InetAddress.getByAddress(HOST, byteArrayOf(-58, -12, -25, -91)))
            }
            return Dns.SYSTEM.lookup(hostname)
        }
    }

    /**
     * Set by get() and read by txids(), possibly on other threads, hence volatile.
     */
    @Volatile private var oiQuietUntil = 0L

    /**
     * Only web calls use the pinned resolver; door calls go straight to 127.0.0.1.
     */
    private val web = OkHttpClient.Builder().dns(dns)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    /**
     * Reads may block for up to 130 s, so a Link call can hold its thread that long; connecting
     * still fails after 4 s.
     */
    private val door = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(130, TimeUnit.SECONDS)
        .build()

    /* ---------- the Link ---------- */

    fun who(): JSONObject = doorGet("/v1/who")

    /**
     * The answer is returned without checking ok.
     */
    fun arm(): JSONObject = doorPost("/v1/arm", "{}")

    fun disarm(token: String) {
        // Any failure is swallowed, so a disarm that does not reach the Link goes unnoticed.
        try { doorPost("/v1/disarm", JSONObject().put("token", token).toString()) } catch (_: Exception) {}
    }

    fun openSeal(token: String, blob: String): String {
        val r = doorPost("/v1/open", JSONObject().put("token", token).put("blob", blob).toString())
        // Throws IllegalStateException with the Link's error text, or this default when none is
        // given.
        if (!r.optBoolean("ok")) error(r.optString("error", "could not open"))
        return r.optString("plain")
    }

    fun sign(token: String, message: String): Pair<String, String> {
        val r = doorPost("/v1/sign", JSONObject().put("token", token).put("message", message).toString())
        if (!r.optBoolean("ok")) error(r.optString("error", "sign failed"))
        // Throws if pubkey or sig is missing, even when ok is true.
        return r.getString("pubkey") to r.getString("sig")
    }

    fun pay(token: String, dest: String, sats: Long): String {
        val r = doorPost("/v1/pay", JSONObject().put("token", token).put("dest", dest).put("sats", sats).toString())
        if (!r.optBoolean("ok")) error(r.optString("error", "pay failed"))
        return r.optString("txid")
    }

    fun phone(token: String, dest: String, payload: String, rate: Int, oracle: String, toll: Long = 0L): String {
        val r = doorPost("/v1/phone", JSONObject()
            .put("token", token).put("dest", dest).put("payload", payload)
            .put("fee_sat_per_kb", rate).put("oracle", oracle).put("toll", toll).toString())
        if (!r.optBoolean("ok")) error(r.optString("error", "pay failed"))
        return r.optString("txid")
    }

    /* ---------- people ---------- */

    fun paymail(handle: String): JSONObject {
        // " @Alice@x" becomes "alice": trimmed, lowercased, a leading @ removed, then everything
        // from the next @ dropped.
        val h = handle.trim().lowercase().removePrefix("@").substringBefore("@")
        PhoneTrace.add("lookup $h")
        val base = "https://$HOST/api/bsvalias"
        // the id record, then the address record for the address and any missing fields
        val who = jsonGet("$base/id/$h@$HOST")
        val where = jsonGet("$base/address/$h@$HOST")
        // The address always comes from the address record. phoneFee falls back to 1 and
        // greetAddress to "" when neither record has them.
        who.put("address", where.optString("address"))
        if (!who.has("phoneFee")) who.put("phoneFee", where.optInt("phoneFee", 1))
        if (!who.has("greetAddress")) who.put("greetAddress", where.optString("greetAddress"))
        PhoneTrace.add("lookup ok pubkey=${who.optString("pubkey")} address=${who.optString("address")} phoneFee=${who.optInt("phoneFee", 1)}")
        return who
    }

    /**
     * Up to 3 tries, retrying only after an HTTP 429, with a growing pause in between.
     */
    private fun jsonGet(url: String): JSONObject {
        var last: Exception? = null
        for (attempt in 0 until 3) {
            try {
                val body = get(url)
                return try { JSONObject(body) } catch (e: Exception) {
                    // log the start of the non-JSON answer, then rethrow
                    PhoneTrace.add("not json $url\n${body.take(1200)}")
                    throw e
                }
            } catch (e: Exception) {
                last = e
                // Only get()'s own "HTTP 429" error matches, so timeouts and non-JSON bodies fail
                // at once.
                val throttled = e.message == "HTTP 429"
                if (!throttled || attempt == 2) throw e
                PhoneTrace.add("retry ${attempt + 2} after 429 $url")
                // Pauses 1 s, then 2 s; a third 429 is thrown to the caller.
                Thread.sleep(1000L * (attempt + 1))
            }
        }
        throw last ?: IllegalStateException("lookup failed")
    }

    /* ---------- the oracle ---------- */

    /**
     * Up to 20 txids the oracle lists for [address]; empty while the oracle is backing off after a 429.
     */
    fun txids(address: String): List<String> {
        // while the oracle is cooling down, skip the request entirely (no 429 spam)
        if (System.currentTimeMillis() < oiQuietUntil) return emptyList()
        val x = get("https://$HOST/oi/oracle/nphone/txids?address=$address&kind=all&limit=20")
        val arr = JSONObject(x).optJSONArray("txids") ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val t = arr.optString(i)
            // Entries that are not 64 characters long are dropped without notice.
            if (t.length == 64) out.add(t)
        }
        return out
    }

    /** Unconfirmed then confirmed txids of [address] from WhatsOnChain, without duplicates. */
    fun historyIds(address: String): List<String> {
        val out = ArrayList<String>()
        fun take(body: String) {
            val arr = try { JSONArray(body) } catch (_: Exception) { return }
            for (i in 0 until arr.length()) {
                // entries are objects with tx_hash, or bare txid strings
                val t = (arr.optJSONObject(i)?.optString("tx_hash") ?: "").ifEmpty { arr.optString(i) }
                // Unconfirmed ids are taken first, so a txid found in both lists keeps its
                // unconfirmed position.
                if (t.length == 64 && !out.contains(t)) out.add(t)
            }
        }
        // Each request may fail on its own; a failed or non-array answer adds nothing.
        try {
            take(get("https://api.whatsonchain.com/v1/bsv/main/address/$address/unconfirmed/history"))
        } catch (_: Exception) {}
        try {
            take(get("https://api.whatsonchain.com/v1/bsv/main/address/$address/history"))
        } catch (_: Exception) {}
        return out
    }

    fun publishPhone(alias: String, pub: String, greet: String, fee: Int, ts: Long, sig: String): Boolean {
        val body = JSONObject().put("alias", alias).put("pubkey", pub).put("greetAddress", greet)
            .put("phoneFee", fee).put("ts", ts).put("sig", sig).toString()
        val r = Request.Builder().url("https://$HOST/api/paymail/phone")
            .post(body.toRequestBody(json)).build()
        return try {
            web.newCall(r).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // True only for a 2xx status whose body has ok true; network errors or non-JSON
                // give false.
                resp.isSuccessful && JSONObject(text).optBoolean("ok")
            }
        } catch (_: Exception) { false }
    }

    /** The raw transaction from the house, falling back to WhatsOnChain; "" if neither answers. */
    fun tx(txid: String): String {
        var text = ""
        try { text = get("https://$HOST/oi/tx/$txid") } catch (_: Exception) {}
        // The house text is kept only if it contains either marker. Otherwise WhatsOnChain
        // replaces it, but if that call fails the house text is still returned.
        if (!text.contains("NN-Phone") && !text.contains("vout")) {
            try { text = get("https://api.whatsonchain.com/v1/bsv/main/tx/$txid") } catch (_: Exception) {}
        }
        return text
    }

    /* ---------- the shelf ---------- */

    // The Android version offered on the download page, or -1 if the page cannot be read.
    fun shelfVersion(): Int {
        return try { androidShelf(get("https://maker.example/sphone/")) } catch (_: Exception) { -1 }
    }

    fun androidShelf(html: String): Int {
        var found = -1
        for (m in Regex("(?i)Android:\\s*Version\\s+([0-9]+(?:\\.[0-9]+)*)").findAll(html)) {
            // Dots are dropped, so "1.2.3" reads as 123; a number too big for Int is skipped.
            val digitsOnly = m.groupValues[1].filter { it.isDigit() }
            val v = digitsOnly.toIntOrNull(); if (v != null) found = v
        }
        return found   // the last version named on the page
    }

    // How many sats a connection costs: one penny at the GBP rate read from /n-rate.json.
    // null means no usable rate.
    fun connectSats(): Long? {
        val o = try { JSONObject(get("https://maker.example/n-rate.json")) } catch (_: Exception) { return null }
        if (!o.optBoolean("ok")) return null
        val gbp = o.optDouble("gbp", 0.0)
        // Written as a negation so that NaN is rejected as well.
        if (!(gbp > 0.0)) return null
        // For gbp = 40.0: 0.01 / 40 × 1e8 = 25000 sats; adding 0.5 rounds to the nearest sat.
        val sats = (0.01 / gbp * 1e8 + 0.5).toLong()   // one penny in sats, rounded
        // A rate that makes a penny round to 0 or exceed 1e8 sats gives null.
        return if (sats in 1..100_000_000) sats else null
    }

    private fun get(url: String): String {
        val r = Request.Builder().url(url).header("User-Agent", "S-Phone/0.001")
            .get().build()
        web.newCall(r).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // Any /oi/ path counts, so a 429 from tx() also silences txids() for 8 s.
                if (resp.code == 429 && url.contains("/oi/")) {
                    oiQuietUntil = System.currentTimeMillis() + 8_000 // back off the oracle
                }
                // an HTML error page is traced as its status only
                val shown = if (text.trimStart().startsWith("<")) "HTTP ${resp.code}" else text.take(400)
                PhoneTrace.add("GET ${resp.code} $url\n$shown")
                // jsonGet matches this exact message to spot throttling.
                error("HTTP ${resp.code}")
            }
            return text
        }
    }

    private fun doorGet(path: String): JSONObject {
        val r = Request.Builder().url("http://127.0.0.1:21736$path").get().build()
        door.newCall(r).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // A 2xx status is not required; only an empty body is turned into the ok false answer.
            return JSONObject(text.ifEmpty { "{\"ok\":false,\"error\":\"no Link\"}" })
        }
    }

    private fun doorPost(path: String, body: String): JSONObject {
        val r = Request.Builder().url("http://127.0.0.1:21736$path")
            .post(body.toRequestBody(json)).build()
        door.newCall(r).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            return JSONObject(text.ifEmpty { "{\"ok\":false,\"error\":\"no Link\"}" })
        }
    }
}
