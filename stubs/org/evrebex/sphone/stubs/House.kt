/*
 * Stand-in for the web parties of S-Phone: the house relay.example (paymail id and address records,
 * card publishing, the oracle's txid index, raw transactions), api.whatsonchain.com (history lists
 * and transactions) and maker.example (the download page and the pound rate, served from the files
 * in stubs/maker, or in the folder that the setting sphone.maker names, which a run can change).
 * One HTTPS server on 127.0.0.1:443 tells them apart by the name that a request asks for; its key
 * and certificate are the ones tools/aar.sh makes in target/house.p12, which the run trusts through
 * javax.net.ssl.trustStore. Transactions come from the Link stand-in's `broadcast`.
 */
package org.evrebex.sphone.stubs

import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.evrebex.sphone.PhoneCrypto
import org.json.JSONArray
import org.json.JSONObject

class House {
    private val cards = ConcurrentHashMap<String, JSONObject>()
    private val txs = ConcurrentHashMap<String, String>()
    private val index = ConcurrentHashMap<String, MutableList<String>>()
    private var server: MockWebServer? = null

    /** A paymail account: the handle's key, before any phone card is published for it. */
    fun account(handle: String, pubkey: String) {
        cards.putIfAbsent(handle.lowercase(), JSONObject().put("handle", "${handle.lowercase()}@relay.example").put("pubkey", pubkey))
    }

    fun card(handle: String): JSONObject? = cards[handle.lowercase()]

    /** Stores a transaction paying [dest], indexes it under that address, and gives its txid. */
    fun broadcast(dest: String, tx: JSONObject): String {
        val txid = Link.hex(Link.sha256(Link.sha256((tx.toString() + System.nanoTime()).toByteArray())))
        txs[txid] = tx.put("txid", txid).toString()
        synchronized(index) { index.getOrPut(dest) { mutableListOf() }.add(0, txid) }
        return txid
    }

    fun txids(address: String): List<String> = synchronized(index) { index[address]?.toList() ?: emptyList() }

    fun tx(txid: String): String? = txs[txid]

    /** A card is taken when its signature verifies under its own key and the key is the handle's. */
    private fun publish(b: JSONObject): JSONObject {
        val alias = b.optString("alias").lowercase()
        val pub = b.optString("pubkey")
        val canon = PhoneCrypto.canon(alias, b.optLong("ts"), "card", pub, b.optInt("phoneFee"), "", b.optString("greetAddress"), 0, "")
        val had = cards[alias]?.optString("pubkey")
        if (alias.isEmpty() || (had != null && had != pub) || !PhoneCrypto.verify(pub, canon, b.optString("sig")))
            return Link.fail("bad card")
        cards[alias] = JSONObject().put("handle", "$alias@relay.example").put("pubkey", pub)
            .put("phoneFee", b.optInt("phoneFee")).put("greetAddress", b.optString("greetAddress"))
        return Link.ok()
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val host = r.url.host
        val path = r.url.encodedPath
        fun json(o: Any?) = if (o == null) MockResponse(404, body = "{\"error\":\"not found\"}") else MockResponse(body = o.toString())
        fun alias() = path.substringAfterLast('/').substringBefore('@').lowercase()
        val history = Regex("/v1/bsv/main/address/([^/]+)/(unconfirmed/)?history").matchEntire(path)
        return when {
            host == "maker.example" -> File(System.getProperty("sphone.maker", "stubs/maker"), if (path == "/n-rate.json") "n-rate.json" else "sphone.html")
                .takeIf { it.isFile && (path == "/n-rate.json" || path.startsWith("/sphone")) }
                ?.let { MockResponse(body = it.readText()) } ?: json(null)
            host == "api.whatsonchain.com" && history != null -> json(JSONArray(
                if (history.groupValues[2].isNotEmpty()) emptyList() else txids(history.groupValues[1]).map { JSONObject().put("tx_hash", it).put("height", 1) }))
            host == "api.whatsonchain.com" && path.startsWith("/v1/bsv/main/tx/") -> json(tx(path.substringAfterLast('/')))
            host != "relay.example" -> json(null)
            path.startsWith("/api/bsvalias/id/") -> json(cards[alias()])
            path.startsWith("/api/bsvalias/address/") -> json(cards[alias()]?.let { JSONObject().put("address", Link.address(it.getString("pubkey"))) })
            path == "/api/paymail/phone" && r.method == "POST" -> json(publish(JSONObject(r.body?.utf8() ?: "{}")))
            path == "/oi/oracle/nphone/txids" -> json(JSONObject().put("txids", JSONArray(txids(r.url.queryParameter("address").orEmpty()).take(20))))
            path.startsWith("/oi/tx/") -> json(tx(path.substringAfterLast('/')))
            else -> json(null)
        }
    }

    /** Serves all three names over HTTPS on 127.0.0.1:[port]. */
    fun serve(port: Int = 443): House {
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("sphone.house.keystore", "target/house.p12")).use { store.load(it, PASS) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val s = MockWebServer()
        s.useHttps(tls.socketFactory)
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = try { answer(request) } catch (e: Exception) {
                MockResponse(500, body = "{\"error\":\"${e.javaClass.simpleName}\"}")
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return this
    }

    fun stop() { server?.close(); server = null }

    private companion object { val PASS = "sphone".toCharArray() }
}
