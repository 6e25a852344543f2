/*
 * Stand-in for a second phone: another user with a key of its own (held by a Link stand-in that is
 * not served) and a card published at the house stand-in. It sends what a phone sends to this
 * phone (alice, on the served Link stand-in): signed by its Link, sealed to alice's key, sent
 * through its Link to alice's address; and it opens what reaches its own address.
 */
package org.evrebex.sphone.stubs

import org.evrebex.sphone.PhoneCrypto
import org.evrebex.sphone.PhoneNet
import org.json.JSONObject

class Peer(val handle: String, fee: Int = 3) {
    val link = Link(handle, Stands.house)
    val token: String = link.arm().getString("token")

    init {
        val ts = System.currentTimeMillis()
        val sig = link.sign(token, PhoneCrypto.canon(handle, ts, "card", link.pubkey, fee, "", link.address, 0, "")).getString("sig")
        check(PhoneNet.publishPhone(handle, link.pubkey, link.address, fee, ts, sig)) { "card of $handle not taken" }
    }

    /** Sends one message to alice, signed by this peer, or by another key where [forged], stamped [ts]. */
    fun send(kind: String, id: String, n: Int = 0, codec: String = "", secs: Int = 0, audio: String = "", forged: Boolean = false,
             ts: Long = System.currentTimeMillis()) {
        val signer = if (forged) Peer("mallory") else this
        val sig = signer.link.sign(signer.token, PhoneCrypto.canon(handle, ts, kind, id, n, codec, "", secs, audio)).getString("sig")
        val json = JSONObject().put("handle", handle).put("ts", ts).put("kind", kind).put("id", id).put("n", n)
            .put("codec", codec).put("mark", "").put("secs", secs).put("audio", audio).put("sig", sig)
        val me = Stands.link
        check(link.phone(token, me.address, PhoneCrypto.seal(json.toString(), me.pubkey), 50, PhoneNet.ORACLE, 0).optBoolean("ok"))
    }

    /** The messages at this peer's address that open with its key, newest first. */
    fun inbox(): List<JSONObject> = Stands.house.txids(link.address).mapNotNull { txid ->
        val blob = Regex("42494531(?:[0-9a-f]{2})+").find(Stands.house.tx(txid)!!)?.value ?: return@mapNotNull null
        JSONObject(link.open(token, blob).getString("plain"))
    }

    /** Whether alice's Link signed [m], as a phone checks it. */
    fun fromAlice(m: JSONObject) = PhoneCrypto.verify(Stands.link.pubkey, PhoneCrypto.canon(m.getString("handle"),
        m.getLong("ts"), m.getString("kind"), m.getString("id"), m.getInt("n"), m.getString("codec"), m.getString("mark"),
        m.getInt("secs"), m.getString("audio")), m.getString("sig"))
}
