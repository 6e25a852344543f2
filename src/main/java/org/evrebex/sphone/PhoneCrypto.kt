/*
 * Builds a pipe-joined canonical string for a record, checks secp256k1 ECDSA signatures over it,
 * encrypts text to a public key, and converts between 16-bit PCM and 4-bit IMA ADPCM. Verification
 * double-SHA-256 hashes the canonical string with a length-prefixed header before checking r and s
 * against the decoded public key. Sealing derives AES and HMAC keys from an ephemeral ECDH point
 * and returns hex. The encoder carries its predictor and step index in an Ima object across calls,
 * and the decoder repeats the same delta arithmetic so both track the same predictor.
 */
package org.evrebex.sphone

import android.util.Base64
import java.math.BigInteger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.math.ec.ECPoint

/**
 * Criptografia local: codec ADPCM IMA, canônico, verificação ECDSA e ECIES
 * sobre secp256k1 via [org.bouncycastle.crypto].
 */
object PhoneCrypto {

    // ---------- secp256k1 ----------
    private val spec = ECNamedCurveTable.getParameterSpec("secp256k1")
    /**
     * Curve, generator, order n and cofactor h; verify wraps the public key in this to initialise
     * the signer.
     */
    private val domain = ECDomainParameters(spec.curve, spec.g, spec.n, spec.h)

    // ---------- canônico / assinatura ----------

    /** Monta a string canônica. */
    fun canon(
        handle: String, ts: Long, kind: String, id: String,
        n: Int, codec: String, mark: String, secs: Int, audio: String,
    ): String {
        // Trims, lowercases, then strips one leading "@" and then one "$", so " @Alice " becomes
        // "alice" but "$@x" becomes "@x".
        val h = handle.trim().lowercase().removePrefix("@").removePrefix("$")
        // Only the SHA-256 hex of the audio text goes into the string, so its length stays fixed
        // whatever the audio size.
        val sig = sha256(audio.toByteArray(Charsets.UTF_8)).toHex()
        return "NN1|np|nphone|$h|$h|$ts|$kind|$id|$n|$codec|$mark|$secs|$sig"
    }

    /** Verifica a assinatura ECDSA sobre o canônico (assinatura compacta
     *  r||s = 64B — sem recovery). */
    fun verify(pubHex: String, message: String, sigB64: String): Boolean {
        return try {
            // Every failure inside the try, including bad Base64, bad hex or a point not on the
            // curve, ends as false rather than an exception.
            val sig = Base64.decode(sigB64, Base64.DEFAULT)
            if (sig.size != 64) return false
            val signer = ECDSASigner()
            // Chave pública codificada (comprimida ou não).
            val q: ECPoint = spec.curve.decodePoint(pubHex.hexToBytes())
            signer.init(false, ECPublicKeyParameters(q, domain))
            // The first 32 bytes are r and the last 32 are s, both read as unsigned big-endian.
            signer.verifySignature(
                messageHash(message),
                BigInteger(1, sig.copyOfRange(0, 32)),
                BigInteger(1, sig.copyOfRange(32, 64)),
            )
        } catch (_: Exception) { false }
    }

    /** Hash Bitcoin-style ("Bitcoin Signed Message:\n"). */
    private fun messageHash(message: String): ByteArray {
        val buf = ArrayList<Byte>()
        // 0x18 is 24, the byte length of the ASCII prefix added next.
        buf.add(0x18.toByte())
        "Bitcoin Signed Message:\n".toByteArray(Charsets.US_ASCII).forEach { buf.add(it) }
        val m = message.toByteArray(Charsets.UTF_8)
        // The length is one byte below 253; otherwise 0xfd is followed by the 16-bit length low
        // byte first, so 300 bytes gives fd 2c 01.
        if (m.size < 253) buf.add(m.size.toByte()) else { buf.add(0xfd.toByte()); buf.add((m.size and 0xff).toByte()); buf.add(((m.size shr 8) and 0xff).toByte()) }
        m.forEach { buf.add(it) }
        return sha256(sha256(buf.toByteArray()))
    }

    // ---------- ECIES (PKCS7, formato compacto BIE1) ----------

    fun seal(plain: String, recipientPubHex: String): String {
        val recipPub = recipientPubHex.hexToBytes()
        // A fresh 32-byte random scalar per call makes each sealed output differ even for equal
        // input.
        val eph = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val ephPub = pubCompressed(eph)
        val shared = ecdh(eph, recipPub)
        // SHA-512 of the 33-byte shared point gives 64 bytes: IV in [0,16), AES-128 key in
        // [16,32), HMAC key in [32,64).
        val aes = sha512(shared)
        val enc = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            // Unlike verify, bad recipient hex or an invalid point throws out of seal.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(aes.copyOfRange(16, 32), "AES"), IvParameterSpec(aes.copyOfRange(0, 16)))
            doFinal(plain.toByteArray(Charsets.UTF_8))
        }
        val hdr = ArrayList<Byte>(4 + 33 + enc.size)
        "BIE1".toByteArray(Charsets.US_ASCII).forEach { hdr.add(it) }
        ephPub.forEach { hdr.add(it) }
        enc.forEach { hdr.add(it) }
        // The MAC covers the "BIE1" tag, the 33-byte ephemeral key and the ciphertext, and its 32
        // bytes are appended last.
        val mac = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(aes.copyOfRange(32, 64), "HmacSHA256"))
            doFinal(hdr.toByteArray())
        }
        return (hdr.toByteArray() + mac).toHex()
    }

    private fun pubCompressed(priv: ByteArray): ByteArray {
        val d = BigInteger(1, priv)
        return point33(spec.g.multiply(d).normalize())
    }
    private fun ecdh(priv: ByteArray, recipCompressed: ByteArray): ByteArray {
        val d = BigInteger(1, priv)
        val r: ECPoint = spec.curve.decodePoint(recipCompressed)
        return point33(r.multiply(d).normalize())
    }
    /**
     * Compressed SEC form: 0x02 when y is even, 0x03 when odd, followed by the 32-byte x.
     */
    private fun point33(q: ECPoint): ByteArray {
        val x = q.affineXCoord.encoded           // 32B
        val y = q.affineYCoord.toBigInteger()    // BigInteger
        val out = ByteArray(33)
        out[0] = (if (y.testBit(0)) 0x03 else 0x02).toByte()
        // Copies the last 32 bytes of x.
        System.arraycopy(x, x.size - 32, out, 1, 32)
        return out
    }

    private fun sha256(data: ByteArray): ByteArray =
        SHA256Digest().let { d -> d.update(data, 0, data.size); ByteArray(32).also { d.doFinal(it, 0) } }
    private fun sha512(data: ByteArray): ByteArray =
        SHA512Digest().let { d -> d.update(data, 0, data.size); ByteArray(64).also { d.doFinal(it, 0) } }

    // ---------- ADPCM IMA/DVI 4-bit ----------
    private val IMA_STEP = intArrayOf(7,8,9,10,11,12,13,14,16,17,19,21,23,25,28,31,34,37,41,45,50,55,60,66,73,80,88,97,107,118,130,143,157,173,190,209,230,253,279,307,337,371,408,449,494,544,598,658,724,796,876,963,1060,1166,1282,1411,1552,1707,1878,2066,2272,2499,2749,3024,3327,3660,4026,4428,4871,5358,5894,6484,7132,7845,8630,9493,10442,11487,12635,13899,15289,16818,18500,20350,22385,24623,27086,29794,32767)
    private val IMA_INDEX = intArrayOf(-1,-1,-1,-1,2,4,6,8,-1,-1,-1,-1,2,4,6,8)

    /** Estado de um stream ADPCM. */
    class Ima { var pred = 0; var index = 0 }

    /** PCM16 LE → ADPCM (1 nibble/amostra, duas por byte), preservando [state] entre quadros. */
    fun ima(pcm: ByteArray): ByteArray = ima(pcm, Ima())
    /**
     * Each sample's 4-bit code has a sign bit (8) and three magnitude bits for step, step/2 and
     * step/4; with index 0 (step 7), pred 0 and sample 10, code is 6, pred becomes 10 and index
     * moves to 6.
     */
    fun ima(pcm: ByteArray, state: Ima): ByteArray {
        var pred = state.pred.coerceIn(-32768, 32767)
        var index = state.index.coerceIn(0, 88)
        // A trailing odd byte is ignored.
        val n = pcm.size / 2
        val out = ByteArray((n + 1) / 2)
        var lo = 0
        for (i in 0 until n) {
            val lsb = pcm[2 * i].toInt() and 0xFF
            // The high byte is already sign-extended by toInt, so the result lies in
            // -32768..32767.
            val smp = ((pcm[2 * i + 1].toInt() shl 8) or lsb).let { if (it > 32767) it - 65536 else it }
            val step = IMA_STEP[index]
            var diff = smp - pred; var code = 0
            if (diff < 0) { code = 8; diff = -diff }
            var delta = step shr 3
            if (diff >= step) { code = code or 4; diff -= step; delta += step }
            val s1 = step shr 1
            if (diff >= s1) { code = code or 2; diff -= s1; delta += s1 }
            val s2 = step shr 2
            if (diff >= s2) { code = code or 1; delta += s2 }
            // Updating pred with the reconstructed delta rather than the true sample keeps the
            // encoder in step with pcm().
            pred += if (code and 8 != 0) -delta else delta
            pred = pred.coerceIn(-32768, 32767)
            index = (index + IMA_INDEX[code]).coerceIn(0, 88)
            // Even samples fill the low nibble and odd samples the high nibble of the same byte.
            if (i and 1 == 0) lo = code else out[i / 2] = ((code shl 4) or lo).toByte()
        }
        // With an odd count the last byte holds only a low nibble and a zero high nibble.
        if (n and 1 == 1) out[n / 2] = lo.toByte()
        // Writing back lets the next frame continue from this one's predictor and index.
        state.pred = pred; state.index = index
        return out
    }

    /** ADPCM → amostras PCM16. Retorna vazio se houver menos de 160 bytes. */
    fun pcm(packed: ByteArray, pred0: Int = 0, index0: Int = 0): ShortArray {
        // Inputs below 160 bytes return an empty array.
        if (packed.size < 160) return ShortArray(0)
        val n = packed.size * 2
        val ss = ShortArray(n)
        var pred = pred0.coerceIn(-32768, 32767)
        var index = index0.coerceIn(0, 88)
        for (i in 0 until n) {
            val b = packed[i / 2].toInt() and 0xFF
            // The low nibble decodes first, matching the encoder's packing; a zero pad nibble
            // still yields one extra sample.
            val code = if (i and 1 == 1) (b shr 4) else (b and 15)
            val step = IMA_STEP[index]
            val delta = (step shr 3) + (if (code and 4 != 0) step else 0) + (if (code and 2 != 0) step shr 1 else 0) + (if (code and 1 != 0) step shr 2 else 0)
            pred += if (code and 8 != 0) -delta else delta
            pred = pred.coerceIn(-32768, 32767)
            index = (index + IMA_INDEX[code]).coerceIn(0, 88)
            ss[i] = pred.toShort()
        }
        return ss
    }
}

/**
 * Each byte becomes two lowercase hex digits, negatives included.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

fun String.hexToBytes(): ByteArray {
    // An optional "0x" prefix and surrounding whitespace are accepted; odd length fails require
    // with IllegalArgumentException.
    val s = trim().lowercase().removePrefix("0x")
    require(s.length % 2 == 0)
    return ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
