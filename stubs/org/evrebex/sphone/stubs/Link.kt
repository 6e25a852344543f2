/*
 * Stand-in for the Link, the wallet app that S-Phone talks to on 127.0.0.1:21736. It holds one
 * secp256k1 key and a handle, arms and disarms tokens, really signs (as PhoneCrypto.verify checks)
 * and really opens PhoneCrypto.seal blobs made for its key. Payments are a plain stand-in: a balance
 * that pays lower; `phone` hands a transaction carrying the payload to the house stand-in.
 */
package org.evrebex.sphone.stubs

import java.math.BigInteger
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.math.ec.ECPoint
import org.json.JSONArray
import org.json.JSONObject

class Link(val handle: String, private val house: House, @Volatile var balance: Long = 1_000_000L) {
    private val spec = ECNamedCurveTable.getParameterSpec("secp256k1")
    private val d = BigInteger(1, random(32)).mod(spec.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
    val pubkey: String = hex(point33(spec.g.multiply(d).normalize()))
    val address: String = address(pubkey)
    private val armed = HashSet<String>()
    private var server: MockWebServer? = null

    init { house.account(handle, pubkey) }

    fun who(): JSONObject = ok().put("handle", handle).put("address", address).put("pubkey", pubkey).put("balance", balance)

    @Synchronized fun arm(): JSONObject = hex(random(16)).let { armed.add(it); ok().put("token", it) }

    @Synchronized fun disarm(token: String): JSONObject { armed.remove(token); return ok() }

    @Synchronized fun isArmed(token: String) = token in armed

    /** Disarms every token, as a user can in the wallet app. */
    @Synchronized fun disarmAll() = armed.clear()

    fun open(token: String, blob: String): JSONObject = armedOr(token) {
        val b = unhex(blob)
        if (b.size < 4 + 33 + 16 + 32 || String(b, 0, 4, Charsets.US_ASCII) != "BIE1") return@armedOr fail("not a sealed blob")
        val shared = point33(spec.curve.decodePoint(b.copyOfRange(4, 37)).multiply(d).normalize())
        val key = MessageDigest.getInstance("SHA-512").digest(shared)
        val mac = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key.copyOfRange(32, 64), "HmacSHA256"))
            doFinal(b.copyOfRange(0, b.size - 32))
        }
        if (!MessageDigest.isEqual(mac, b.copyOfRange(b.size - 32, b.size))) return@armedOr fail("could not open")
        val plain = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key.copyOfRange(16, 32), "AES"), IvParameterSpec(key.copyOfRange(0, 16)))
            doFinal(b.copyOfRange(37, b.size - 32))
        }
        ok().put("plain", String(plain, Charsets.UTF_8))
    }

    /** ECDSA over the double SHA-256 of the Bitcoin signed-message form; r||s, low s, Base64. */
    fun sign(token: String, message: String): JSONObject = armedOr(token) {
        val m = message.toByteArray(Charsets.UTF_8)
        val len = if (m.size < 253) byteArrayOf(m.size.toByte()) else byteArrayOf(0xfd.toByte(), m.size.toByte(), (m.size shr 8).toByte())
        val hash = sha256(sha256(byteArrayOf(0x18) + "Bitcoin Signed Message:\n".toByteArray(Charsets.US_ASCII) + len + m))
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(d, ECDomainParameters(spec.curve, spec.g, spec.n, spec.h)))
        val (r, s) = signer.generateSignature(hash)
        val low = if (s > spec.n.shiftRight(1)) spec.n.subtract(s) else s
        ok().put("pubkey", pubkey).put("sig", Base64.getEncoder().encodeToString(fixed32(r) + fixed32(low)))
    }

    fun pay(token: String, dest: String, sats: Long): JSONObject = armedOr(token) {
        spend(sats) ?: ok().put("txid", house.broadcast(dest, JSONObject().put("vout", JSONArray()
            .put(JSONObject().put("value", sats).put("scriptPubKey", JSONObject().put("addresses", JSONArray().put(dest)))))))
    }

    /** A transaction to [dest] whose OP_RETURN carries "NN-Phone" and the payload; it costs the toll and the fee. */
    fun phone(token: String, dest: String, payload: String, satPerKb: Int, oracle: String, toll: Long): JSONObject = armedOr(token) {
        val fee = (payload.length / 2L * satPerKb + 999) / 1000
        spend(toll + fee) ?: ok().put("txid", house.broadcast(dest, JSONObject().put("vout", JSONArray()
            .put(JSONObject().put("value", 0).put("scriptPubKey", JSONObject()
                .put("asm", "0 OP_RETURN ${hex("NN-Phone".toByteArray())} $payload")))
            .put(JSONObject().put("value", toll).put("scriptPubKey", JSONObject().put("addresses", JSONArray().put(oracle)))))))
    }

    @Synchronized private fun spend(sats: Long): JSONObject? {
        if (sats < 0 || sats > balance) return fail("not enough sats")
        balance -= sats
        return null
    }

    private fun armedOr(token: String, job: () -> JSONObject): JSONObject =
        if (isArmed(token)) job() else fail("token not armed")

    /** Serves the Link's door on 127.0.0.1:[port]. */
    fun serve(port: Int = 21736): Link {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val b = JSONObject(request.body?.utf8().orEmpty().ifEmpty { "{}" })
                val t = b.optString("token")
                val answer = when (request.url.encodedPath) {
                    "/v1/who" -> who()
                    "/v1/arm" -> arm()
                    "/v1/disarm" -> disarm(t)
                    "/v1/open" -> open(t, b.optString("blob"))
                    "/v1/sign" -> sign(t, b.optString("message"))
                    "/v1/pay" -> pay(t, b.optString("dest"), b.optLong("sats"))
                    "/v1/phone" -> phone(t, b.optString("dest"), b.optString("payload"), b.optInt("fee_sat_per_kb"),
                        b.optString("oracle"), b.optLong("toll"))
                    else -> return MockResponse(404, body = "{\"ok\":false,\"error\":\"no such call\"}")
                }
                return MockResponse(body = answer.toString())
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return this
    }

    fun stop() { server?.close(); server = null }

    companion object {
        fun ok(): JSONObject = JSONObject().put("ok", true)
        fun fail(error: String): JSONObject = JSONObject().put("ok", false).put("error", error)
        fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        private fun fixed32(v: BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        private fun point33(q: ECPoint): ByteArray =
            byteArrayOf(if (q.affineYCoord.toBigInteger().testBit(0)) 3 else 2) + fixed32(q.affineXCoord.toBigInteger())

        /** The P2PKH address of a compressed public key: Base58Check of 0x00 and HASH160. */
        fun address(pubHex: String): String {
            val h = RIPEMD160Digest().run { val s = sha256(unhex(pubHex)); update(s, 0, 32); ByteArray(20).also { doFinal(it, 0) } }
            val body = byteArrayOf(0) + h
            val full = body + sha256(sha256(body)).copyOfRange(0, 4)
            val abc = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
            var n = BigInteger(1, full)
            val out = StringBuilder()
            while (n.signum() > 0) { val (q, r) = n.divideAndRemainder(BigInteger.valueOf(58)); out.append(abc[r.toInt()]); n = q }
            for (x in full) if (x.toInt() == 0) out.append('1') else break
            return out.reverse().toString()
        }
    }
}
