/*
 * The object turns a two-frame block into two separate GSM frames in two passes over one Bits
 * reader. The first read pulls the 76 parameters of the first frame least-significant-bit first
 * from 33 bytes and returns its four unused bits as the chain. The second read carries on at the
 * next byte, seeds its shift register with those four bits and consumes 32 more bytes. Each Params
 * is then written out by pack, which lays the same fields out most-significant-bit first behind
 * the signature nibble. The second read depends on the cursor and chain left by the first, so the
 * two calls cannot be swapped.
 */
package org.evrebex.sphone

/**
 * GSM 06.10 frame repacker.
 *
 * Unpacks a block holding two frames in the packed layout where the bits of the
 * second frame continue from the last byte of the first, and repacks each frame
 * into a standard 33 byte GSM 06.10 frame carrying the 0xD signature nibble.
 * [selfCheck] verifies the repacking against a known block and its expected frames.
 */
object Gsm610 {

    /**
     * Runs frames on the decoded test block at offset zero and compares each result as lowercase
     * hex, the form hexOf produces. A mismatch in either frame yields false.
     */
    fun selfCheck(): Boolean {
        val got = frames(hex(TESTPATTERN), 0)
        return hexOf(got[0]) == REFRAME1 && hexOf(got[1]) == REFRAME2
    }

    /**
     * Holds the decoded fields of one frame at their natural widths. lar runs 6,6,5,5,4,4,3,3
     * bits, nc is 7 bits, bc and mc are 2 each, xmax is 6 and every xmc sample is 3. chain is
     * non-null only for a frame read in the byte-aligned layout.
     */
    private class Params(
        val lar: IntArray, val nc: IntArray, val bc: IntArray, val mc: IntArray,
        val xmax: IntArray, val xmc: IntArray, val chain: Int?,
    )

    /**
     * Needs at least 65 bytes from off, 33 for the first frame and 32 for the second, or nxt
     * throws ArrayIndexOutOfBoundsException. Both returned arrays are freshly allocated by pack.
     */
    fun frames(block: ByteArray, off: Int): Array<ByteArray> { // two chained frames -> two 33 B frames (the chain carries the leftover bits)
        /**
         * After the first read this reader's cursor sits 33 bytes past off, which is where the
         * second frame's bytes begin.
         */
        val r = Bits(block, off)
        val first = read(r, null)
        /**
         * A fresh reader at r.i is enough because the continuing layout rebuilds its register from
         * chain. first.chain is never null here, since the byte-aligned branch always sets it, so
         * the continuing branch runs.
         */
        val second = read(Bits(block, r.i), first.chain)
        return arrayOf(pack(first), pack(second))
    }

    // Bit reader: sr is a shift register fed one byte at a time from b starting at i.
    private class Bits(val b: ByteArray, var i: Int) {
        /**
         * Holds the not-yet-consumed bits with the oldest at bit 0. Callers mask the low bits to
         * get a field, then shift them away.
         */
        var sr = 0
        /**
         * Reads the byte at the cursor as 0..255 and advances the cursor.
         */
        fun nxt(): Int = b[i++].toInt() and 0xff
        /**
         * Places the next byte above the sh bits still held, so sh must equal the count of bits
         * left or fields would overlap or gain a gap. For example, with two bits left, take(2)
         * puts the byte at bits 2..9, giving ten usable bits.
         */
        fun take(sh: Int) { sr = ((nxt() shl sh) or sr) and 0xffff }
        fun sh(n: Int) { sr = sr ushr n and 0xffff }
    }

    /**
     * A null chain selects the layout that starts on a byte boundary and a non-null one selects
     * the layout that starts with four carried bits. Each branch is a fixed run of mask-and-shift
     * steps whose refills match that alignment.
     */
    private fun read(r: Bits, chain: Int?): Params {
        val lar = IntArray(8)
        val nc = IntArray(4)
        val bc = IntArray(4)
        val mc = IntArray(4)
        val xmax = IntArray(4)
        // Holds thirteen samples per subframe, with subframe k at indices 13k through 13k+12.
        val xmc = IntArray(52)
        var nextChain: Int? = null
        if (chain == null) {
            // No bits are held yet, so the register is loaded directly instead of through take.
            r.sr = r.nxt()
            lar[0] = r.sr and 0x3F
            r.sh(6)
            // lar[0] left two bits, so lar[1] is made of those two plus the low four bits of the
            // new byte.
            r.take(2)
            lar[1] = r.sr and 0x3F
            r.sh(6)
            r.take(4)
            lar[2] = r.sr and 0x1F
            r.sh(5)
            lar[3] = r.sr and 0x1F
            r.sh(5)
            r.take(2)
            lar[4] = r.sr and 0x0F
            r.sh(4)
            lar[5] = r.sr and 0x0F
            r.sh(4)
            r.take(2)
            lar[6] = r.sr and 0x07
            r.sh(3)
            lar[7] = r.sr and 0x07
            r.sh(3)
            // The lar block leaves four bits, and take(4) brings the total to 12. nc, bc and mc
            // use 11 of them and one is left for the take(1) that follows.
            r.take(4)
            nc[0] = r.sr and 0x7F
            r.sh(7)
            bc[0] = r.sr and 0x03
            r.sh(2)
            mc[0] = r.sr and 0x03
            r.sh(2)
            r.take(1)
            xmax[0] = r.sr and 0x3F
            r.sh(6)
            xmc[0] = r.sr and 0x07
            r.sh(3)
            // xmax and xmc[0] used all nine bits, so the register is refilled from scratch rather
            // than appended to.
            r.sr = r.nxt()
            xmc[1] = r.sr and 0x07
            r.sh(3)
            xmc[2] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[3] = r.sr and 0x07
            r.sh(3)
            xmc[4] = r.sr and 0x07
            r.sh(3)
            xmc[5] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[6] = r.sr and 0x07
            r.sh(3)
            xmc[7] = r.sr and 0x07
            r.sh(3)
            xmc[8] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[9] = r.sr and 0x07
            r.sh(3)
            xmc[10] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[11] = r.sr and 0x07
            r.sh(3)
            xmc[12] = r.sr and 0x07
            r.sh(3)
            // Each subframe repeats the same seven-byte refill pattern: take 4, take 1, load, take
            // 2, take 1, load, take 2. This is why subframes 1 to 3 mirror subframe 0 step for
            // step.
            r.take(4)
            nc[1] = r.sr and 0x7F
            r.sh(7)
            bc[1] = r.sr and 0x03
            r.sh(2)
            mc[1] = r.sr and 0x03
            r.sh(2)
            r.take(1)
            xmax[1] = r.sr and 0x3F
            r.sh(6)
            xmc[13] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[14] = r.sr and 0x07
            r.sh(3)
            xmc[15] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[16] = r.sr and 0x07
            r.sh(3)
            xmc[17] = r.sr and 0x07
            r.sh(3)
            xmc[18] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[19] = r.sr and 0x07
            r.sh(3)
            xmc[20] = r.sr and 0x07
            r.sh(3)
            xmc[21] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[22] = r.sr and 0x07
            r.sh(3)
            xmc[23] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[24] = r.sr and 0x07
            r.sh(3)
            xmc[25] = r.sr and 0x07
            r.sh(3)
            r.take(4)
            nc[2] = r.sr and 0x7F
            r.sh(7)
            bc[2] = r.sr and 0x03
            r.sh(2)
            mc[2] = r.sr and 0x03
            r.sh(2)
            r.take(1)
            xmax[2] = r.sr and 0x3F
            r.sh(6)
            xmc[26] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[27] = r.sr and 0x07
            r.sh(3)
            xmc[28] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[29] = r.sr and 0x07
            r.sh(3)
            xmc[30] = r.sr and 0x07
            r.sh(3)
            xmc[31] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[32] = r.sr and 0x07
            r.sh(3)
            xmc[33] = r.sr and 0x07
            r.sh(3)
            xmc[34] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[35] = r.sr and 0x07
            r.sh(3)
            xmc[36] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[37] = r.sr and 0x07
            r.sh(3)
            xmc[38] = r.sr and 0x07
            r.sh(3)
            r.take(4)
            nc[3] = r.sr and 0x7F
            r.sh(7)
            bc[3] = r.sr and 0x03
            r.sh(2)
            mc[3] = r.sr and 0x03
            r.sh(2)
            r.take(1)
            xmax[3] = r.sr and 0x3F
            r.sh(6)
            xmc[39] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[40] = r.sr and 0x07
            r.sh(3)
            xmc[41] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[42] = r.sr and 0x07
            r.sh(3)
            xmc[43] = r.sr and 0x07
            r.sh(3)
            xmc[44] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[45] = r.sr and 0x07
            r.sh(3)
            xmc[46] = r.sr and 0x07
            r.sh(3)
            xmc[47] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[48] = r.sr and 0x07
            r.sh(3)
            xmc[49] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[50] = r.sr and 0x07
            r.sh(3)
            xmc[51] = r.sr and 0x07
            r.sh(3)
            // After xmc[51] four bits remain. 33 bytes have supplied 260 bits of fields, and these
            // four leftover bits open the second frame, so they are returned as the chain.
            nextChain = r.sr and 0x0F
        } else {
            // The register resumes from the carried bits, and take(4) puts the next byte above
            // them to give twelve bits, exactly lar[0] plus lar[1].
            r.sr = chain and 0xFFFF
            r.take(4)
            lar[0] = r.sr and 0x3F
            r.sh(6)
            lar[1] = r.sr and 0x3F
            r.sh(6)
            // In this alignment lar[1] empties the register, so a plain load is used here and
            // again at the start of every subframe.
            r.sr = r.nxt()
            lar[2] = r.sr and 0x1F
            r.sh(5)
            r.take(3)
            lar[3] = r.sr and 0x1F
            r.sh(5)
            lar[4] = r.sr and 0x0F
            r.sh(4)
            r.take(2)
            lar[5] = r.sr and 0x0F
            r.sh(4)
            lar[6] = r.sr and 0x07
            r.sh(3)
            lar[7] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            nc[0] = r.sr and 0x7F
            r.sh(7)
            // nc leaves one bit, and take(1) makes nine. bc and mc use four of them, then take(5)
            // stacks the next byte above the remaining five bits for xmax and the first two
            // samples.
            r.take(1)
            bc[0] = r.sr and 0x03
            r.sh(2)
            mc[0] = r.sr and 0x03
            r.sh(2)
            r.take(5)
            xmax[0] = r.sr and 0x3F
            r.sh(6)
            xmc[0] = r.sr and 0x07
            r.sh(3)
            xmc[1] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[2] = r.sr and 0x07
            r.sh(3)
            xmc[3] = r.sr and 0x07
            r.sh(3)
            xmc[4] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[5] = r.sr and 0x07
            r.sh(3)
            xmc[6] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[7] = r.sr and 0x07
            r.sh(3)
            xmc[8] = r.sr and 0x07
            r.sh(3)
            xmc[9] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[10] = r.sr and 0x07
            r.sh(3)
            xmc[11] = r.sr and 0x07
            r.sh(3)
            xmc[12] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            nc[1] = r.sr and 0x7F
            r.sh(7)
            r.take(1)
            bc[1] = r.sr and 0x03
            r.sh(2)
            mc[1] = r.sr and 0x03
            r.sh(2)
            r.take(5)
            xmax[1] = r.sr and 0x3F
            r.sh(6)
            xmc[13] = r.sr and 0x07
            r.sh(3)
            xmc[14] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[15] = r.sr and 0x07
            r.sh(3)
            xmc[16] = r.sr and 0x07
            r.sh(3)
            xmc[17] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[18] = r.sr and 0x07
            r.sh(3)
            xmc[19] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[20] = r.sr and 0x07
            r.sh(3)
            xmc[21] = r.sr and 0x07
            r.sh(3)
            xmc[22] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[23] = r.sr and 0x07
            r.sh(3)
            xmc[24] = r.sr and 0x07
            r.sh(3)
            xmc[25] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            nc[2] = r.sr and 0x7F
            r.sh(7)
            r.take(1)
            bc[2] = r.sr and 0x03
            r.sh(2)
            mc[2] = r.sr and 0x03
            r.sh(2)
            r.take(5)
            xmax[2] = r.sr and 0x3F
            r.sh(6)
            xmc[26] = r.sr and 0x07
            r.sh(3)
            xmc[27] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[28] = r.sr and 0x07
            r.sh(3)
            xmc[29] = r.sr and 0x07
            r.sh(3)
            xmc[30] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[31] = r.sr and 0x07
            r.sh(3)
            xmc[32] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[33] = r.sr and 0x07
            r.sh(3)
            xmc[34] = r.sr and 0x07
            r.sh(3)
            xmc[35] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[36] = r.sr and 0x07
            r.sh(3)
            xmc[37] = r.sr and 0x07
            r.sh(3)
            xmc[38] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            nc[3] = r.sr and 0x7F
            r.sh(7)
            r.take(1)
            bc[3] = r.sr and 0x03
            r.sh(2)
            mc[3] = r.sr and 0x03
            r.sh(2)
            r.take(5)
            xmax[3] = r.sr and 0x3F
            r.sh(6)
            xmc[39] = r.sr and 0x07
            r.sh(3)
            xmc[40] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[41] = r.sr and 0x07
            r.sh(3)
            xmc[42] = r.sr and 0x07
            r.sh(3)
            xmc[43] = r.sr and 0x07
            r.sh(3)
            r.sr = r.nxt()
            xmc[44] = r.sr and 0x07
            r.sh(3)
            xmc[45] = r.sr and 0x07
            r.sh(3)
            r.take(2)
            xmc[46] = r.sr and 0x07
            r.sh(3)
            xmc[47] = r.sr and 0x07
            r.sh(3)
            xmc[48] = r.sr and 0x07
            r.sh(3)
            r.take(1)
            xmc[49] = r.sr and 0x07
            r.sh(3)
            xmc[50] = r.sr and 0x07
            r.sh(3)
            xmc[51] = r.sr and 0x07
            r.sh(3)
            // Nothing carries out of the second frame. Its 32 bytes plus the four chained bits
            // hold exactly 260 bits of fields, leaving the register empty.
            nextChain = null
        }
        return Params(lar, nc, bc, mc, xmax, xmc, nextChain)
    }

    /**
     * Writes each field most-significant-bit first, so a field that crosses a byte puts its high
     * bits at the end of one byte and its low bits at the start of the next. Every term is masked
     * to its own bit slot before being ORed in.
     */
    private fun pack(p: Params): ByteArray {
        val lar = p.lar
        val nc = p.nc
        val bc = p.bc
        val mc = p.mc
        val xmax = p.xmax
        val xmc = p.xmc
        val out = ByteArray(33)
        // Keeps only the low eight bits of the assembled value before narrowing it to a byte.
        fun pk(i: Int, v: Int) { out[i] = (v and 0xFF).toByte() }
        // The signature nibble fills the high half and the top four of lar[0]'s six bits fill the
        // low half. For lar[0] = 0x2B this gives 0xDA, and byte 1 then starts with the remaining
        // bits 11 as 0xC0.
        pk(0, (0xD0) or ((lar[0] ushr 2) and 0x0F))
        pk(1, ((lar[0] shl 6) and 0xC0) or (lar[1] and 0x3F))
        pk(2, ((lar[2] and 0x1F) shl 3) or ((lar[3] ushr 2) and 0x07))
        pk(3, ((lar[3] shl 6) and 0xC0) or ((lar[4] and 0x0F) shl 2) or ((lar[5] ushr 2) and 0x03))
        pk(4, ((lar[5] shl 6) and 0xC0) or ((lar[6] and 0x07) shl 3) or (lar[7] and 0x07))
        // Byte 5 holds the 7-bit nc and the high bit of bc. Byte 6 holds bc's low bit, mc and the
        // top five bits of xmax. The seven bytes 5..11 repeat at 12, 19 and 26 for subframes 1 to
        // 3.
        pk(5, ((nc[0] and 0x7F) shl 1) or ((bc[0] ushr 1) and 0x01))
        pk(6, ((bc[0] shl 7) and 0x80) or ((mc[0] and 0x03) shl 5) or ((xmax[0] ushr 1) and 0x1F))
        // Three-bit samples straddle bytes here. xmc[2] puts its high bit in this byte and its low
        // two bits at the top of byte 8.
        pk(7, ((xmax[0] shl 7) and 0x80) or ((xmc[0] and 0x07) shl 4) or ((xmc[1] and 0x07) shl 1) or ((xmc[2] ushr 2) and 0x01))
        pk(8, ((xmc[2] shl 6) and 0xC0) or ((xmc[3] and 0x07) shl 3) or (xmc[4] and 0x07))
        // xmc[7] splits the other way, with two high bits here and its low bit at the top of byte
        // 10.
        pk(9, ((xmc[5] and 0x07) shl 5) or ((xmc[6] and 0x07) shl 2) or ((xmc[7] ushr 1) and 0x03))
        pk(10, ((xmc[7] shl 7) and 0x80) or ((xmc[8] and 0x07) shl 4) or ((xmc[9] and 0x07) shl 1) or ((xmc[10] ushr 2) and 0x01))
        pk(11, ((xmc[10] shl 6) and 0xC0) or ((xmc[11] and 0x07) shl 3) or (xmc[12] and 0x07))
        pk(12, ((nc[1] and 0x7F) shl 1) or ((bc[1] ushr 1) and 0x01))
        pk(13, ((bc[1] shl 7) and 0x80) or ((mc[1] and 0x03) shl 5) or ((xmax[1] ushr 1) and 0x1F))
        pk(14, ((xmax[1] shl 7) and 0x80) or ((xmc[13] and 0x07) shl 4) or ((xmc[14] and 0x07) shl 1) or ((xmc[15] ushr 2) and 0x01))
        pk(15, ((xmc[15] shl 6) and 0xC0) or ((xmc[16] and 0x07) shl 3) or (xmc[17] and 0x07))
        pk(16, ((xmc[18] and 0x07) shl 5) or ((xmc[19] and 0x07) shl 2) or ((xmc[20] ushr 1) and 0x03))
        pk(17, ((xmc[20] shl 7) and 0x80) or ((xmc[21] and 0x07) shl 4) or ((xmc[22] and 0x07) shl 1) or ((xmc[23] ushr 2) and 0x01))
        pk(18, ((xmc[23] shl 6) and 0xC0) or ((xmc[24] and 0x07) shl 3) or (xmc[25] and 0x07))
        pk(19, ((nc[2] and 0x7F) shl 1) or ((bc[2] ushr 1) and 0x01))
        pk(20, ((bc[2] shl 7) and 0x80) or ((mc[2] and 0x03) shl 5) or ((xmax[2] ushr 1) and 0x1F))
        pk(21, ((xmax[2] shl 7) and 0x80) or ((xmc[26] and 0x07) shl 4) or ((xmc[27] and 0x07) shl 1) or ((xmc[28] ushr 2) and 0x01))
        pk(22, ((xmc[28] shl 6) and 0xC0) or ((xmc[29] and 0x07) shl 3) or (xmc[30] and 0x07))
        pk(23, ((xmc[31] and 0x07) shl 5) or ((xmc[32] and 0x07) shl 2) or ((xmc[33] ushr 1) and 0x03))
        pk(24, ((xmc[33] shl 7) and 0x80) or ((xmc[34] and 0x07) shl 4) or ((xmc[35] and 0x07) shl 1) or ((xmc[36] ushr 2) and 0x01))
        pk(25, ((xmc[36] shl 6) and 0xC0) or ((xmc[37] and 0x07) shl 3) or (xmc[38] and 0x07))
        pk(26, ((nc[3] and 0x7F) shl 1) or ((bc[3] ushr 1) and 0x01))
        pk(27, ((bc[3] shl 7) and 0x80) or ((mc[3] and 0x03) shl 5) or ((xmax[3] ushr 1) and 0x1F))
        pk(28, ((xmax[3] shl 7) and 0x80) or ((xmc[39] and 0x07) shl 4) or ((xmc[40] and 0x07) shl 1) or ((xmc[41] ushr 2) and 0x01))
        pk(29, ((xmc[41] shl 6) and 0xC0) or ((xmc[42] and 0x07) shl 3) or (xmc[43] and 0x07))
        pk(30, ((xmc[44] and 0x07) shl 5) or ((xmc[45] and 0x07) shl 2) or ((xmc[46] ushr 1) and 0x03))
        pk(31, ((xmc[46] shl 7) and 0x80) or ((xmc[47] and 0x07) shl 4) or ((xmc[48] and 0x07) shl 1) or ((xmc[49] ushr 2) and 0x01))
        // The last byte ends with xmc[51], so 4 signature bits plus 260 field bits fill all 33
        // bytes exactly.
        pk(32, ((xmc[49] shl 6) and 0xC0) or ((xmc[50] and 0x07) shl 3) or (xmc[51] and 0x07))
        return out
    }

    /**
     * Each byte comes from two hex digits. Integer division drops an odd trailing character, and a
     * non-hex pair throws NumberFormatException.
     */
    private fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    /**
     * Masking to 0..255 makes negative bytes print as two lowercase digits instead of a
     * sign-extended value.
     */
    private fun hexOf(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * The selfCheck input is 130 hex digits, which is the 65 bytes frames reads from offset zero.
     */
    private const val TESTPATTERN = "9e3715d28442b724496cdb869af61a498edc861aea3f0038f88fda0cdc36952309e97953214da8a1fa9564b56da895c08d1cc96da87f3e729cc64da85da06d5ac9"
    /**
     * The expected frames are written in lowercase so a plain string comparison against hexOf
     * output works.
     */
    private const val REFRAME1 = "d79e9aa11a5057592481b6db5196f4e491c8db518a7fc00311ff51cc88db6ac724"
    private const val REFRAME2 = "d43aced1419a1a8577a92cadda1aa246a56296da1aff3958e34e9a1aea05b4da96"
}
