/*
 * Runs the whole phone from process-wide state in the companion. boot loads stored data and may
 * start linking; once links to the Link and starts a two-second polling loop. poll opens each new
 * sealed transaction and hands it to receive, which checks its signature and moves the call
 * through ringing, calling, in call, greet and idle. Outgoing messages go through post, and
 * signing, opening and paying go through linked, which redoes a lost arming once. The screen's
 * actions, the polling loop and the microphone threads all share the current call, the microphones
 * and the token, and call must be set before post or talk can send anything.
 */
package org.evrebex.sphone

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The phone: its state and every job of the screen. The state lives in the companion, once per
 * process, so the screen's model and PhoneService's boot start share one phone.
 */
class PhoneModel(app: Application) : AndroidViewModel(app) {

    /** One call: its id, the peer's handle and card, and the ADPCM state of its outgoing audio. */
    private class Call(val id: String, val peer: String, val card: JSONObject) {
        /**
         * Keeps the ADPCM coder state across the chunks of this call's outgoing audio, so each
         * chunk continues from the one before.
         */
        val ima = PhoneCrypto.Ima()
        /**
         * The sequence number of the next audio chunk; talk posts it and then increments it.
         */
        var n = 0
    }

    /** Reads the microphone (8 kHz mono 16-bit) on its own thread, in chunks, up to a cap. */
    private class Mic(chunk: Int, cap: Int, onChunk: (ByteArray) -> Unit) {
        /**
         * Cleared by stop. The reading thread checks it before each read, so a read already under
         * way still finishes.
         */
        @Volatile private var on = true
        /**
         * The thread starts as soon as the Mic is built, and onChunk runs on this thread, not on
         * the caller's.
         */
        private val thread = Thread {
            val fmt = AudioFormat.ENCODING_PCM_16BIT
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, fmt)
            // The buffer is at least 3200 bytes, which at 8000 two-byte samples a second is 0.2 s
            // of audio.
            val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, fmt, maxOf(min, 3200))
            try {
                rec.startRecording()
                val buf = ByteArray(chunk)
                var got = 0
                var total = 0
                while (on && total < cap) {
                    // A read never goes past the chunk's end or past the cap, so total stops
                    // exactly at cap. For example, with cap 960000 and chunk 1600 the loop ends
                    // after 600 full chunks.
                    val n = rec.read(buf, got, minOf(buf.size - got, cap - total))
                    // A count of zero or below is not added to the totals; the thread waits 20 ms
                    // and tries again for as long as on stays true.
                    if (n <= 0) { Thread.sleep(20); continue }
                    got += n; total += n
                    // A full chunk is copied before buf is reused, so the callback may keep the
                    // array it gets.
                    if (got == buf.size) { onChunk(buf.copyOf()); got = 0 }
                }
                // The last partial chunk is delivered once, short, after stop or when the cap is
                // reached.
                if (got > 0) onChunk(buf.copyOf(got))
            } catch (e: Exception) {
                PhoneTrace.fail(e)
            } finally {
                // Released on every path, including a failure in startRecording.
                rec.release()
            }
        }.also { it.start() }

        /**
         * Waits at most three seconds. If the thread ends within that time, its tail chunk has
         * been delivered before stop returns.
         */
        fun stop() { on = false; thread.join(3000) }
    }

    /**
     * Every PhoneModel instance reads and changes this one copy. lock guards booted, live,
     * listening and playToken.
     */
    companion object {
        private const val RATE = 8_000
        private const val FEE = 1               // this phone's own rate, published on its card
        private const val SAT_PER_KB = 50
        private const val POLL_MS = 2_000L
        private const val RING_MS = 20_000L
        private const val TOLL_MS = 60_000L
        private const val SEEN_FILE = "seen.txt"  // the txids handled, kept across starts
        /**
         * Put into updateUrl when the published version number is higher than this build's.
         */
        const val DOWNLOAD = "https://maker.example/sphone/"

        val lock = Any()
        /**
         * Raised by every playMail and stopPlayback. A playback that started with a lower value
         * than the current one has been superseded.
         */
        var playToken = 0
        val flow = MutableStateFlow(PhoneUi())

        /**
         * SupervisorJob keeps one failed coroutine from cancelling the others. All of them run on
         * the IO dispatcher, where the blocking work they do (file writes, runBlocking, Mic joins)
         * is allowed.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private lateinit var app: Application
        private var booted = false
        private var live: PhoneModel? = null
        /**
         * Empty means not linked. The polling loop stops once it is empty, and linked replaces it
         * after a relink.
         */
        @Volatile private var token = ""
        @Volatile private var address = ""
        @Volatile private var pubkey = ""
        private var listening: Job? = null
        /**
         * Kept in insertion order, so first() is the oldest txid; firstSeen evicts from there once
         * the set passes 300.
         */
        private val seen = LinkedHashSet<String>()
        /**
         * The one call that is ringing or in progress, or null when idle. Code that waits compares
         * it by identity with its own Call to learn that the call has ended or been replaced.
         */
        @Volatile private var call: Call? = null
        @Volatile private var talk: Mic? = null
        @Volatile private var rec: Mic? = null
        /**
         * Replaced by each record; the mic thread writes to it while holding its monitor.
         */
        private var recPcm = ByteArrayOutputStream()

        /**
         * Loads the phone once per process; from PhoneService's boot start, or from the screen's
         * model, which links only while auto-link is on.
         */
        fun boot(app: Application, link: Boolean = true) {
            // Only the first boot in the process gets past this block, and only its link flag
            // counts. When PhoneService boots first, the PhoneModel built here runs init; its
            // nested boot finds booted already true and returns, so the phone loads once.
            val m = synchronized(lock) {
                if (booted) return
                booted = true
                this.app = app
                live ?: PhoneModel(app).also { live = it }
            }
            PhoneBook.load(app)
            val kept = File(app.filesDir, SEEN_FILE)
            // Txids handled in earlier runs are restored, so poll skips them after a restart.
            if (kept.exists()) synchronized(seen) { seen.addAll(kept.readLines()) }
            Ear.gain = PhonePrefs.volume(app)
            // From here on, every change to the trace is copied into the screen state's log.
            PhoneTrace.watch { t -> flow.update { it.copy(log = t) } }
            flow.update {
                it.copy(theme = PhonePrefs.theme(app), volume = PhonePrefs.volume(app),
                    autoOn = PhonePrefs.autoOn(app), autoLink = PhonePrefs.autoLink(app),
                    log = PhoneTrace.text())
            }
            book()
            scope.launch {
                // All digits of the version line are joined into one integer and everything else
                // is dropped. A line with no digits counts as 0.
                val have = flow.value.versionLine.filter { it.isDigit() }.toIntOrNull() ?: 0
                if (PhoneNet.shelfVersion() > have) flow.update { it.copy(updateUrl = DOWNLOAD) }
            }
            // Only a boot with link true tries to link, retrying for about three minutes.
            if (link) scope.launch { m.wakeConnect(true) }
        }

        /** A call's audio or a recording is going on. */
        fun wantsMic(): Boolean = flow.value.mode == "in call" || talk != null || rec != null

        /**
         * Copies the book's lists, the answer setting and whether a greeting exists into the
         * screen state. It is called after each book change so the screen stays in step.
         */
        private fun book() = flow.update {
            it.copy(answerOn = PhoneBook.answerOn, contacts = PhoneBook.names(),
                mail = PhoneBook.rows(), saved = PhoneBook.savedRows(),
                unheard = PhoneBook.unheard(), hasGreet = PhoneBook.greet.isNotEmpty())
        }

        /**
         * A new status clears failed unless failed is passed.
         */
        private fun status(s: String, failed: Boolean = false) =
            flow.update { it.copy(status = s, failed = failed) }

        /**
         * Eight fresh random bytes, as hex; used as the ids of calls and notes.
         */
        private fun newId(): String = ByteArray(8).also { SecureRandom().nextBytes(it) }.toHex()
    }

    val ui: StateFlow<PhoneUi> = flow.asStateFlow()

    init {
        // Claims live only when no model has been set yet. After the first boot in the process,
        // boot returns at once and this instance only views the shared state.
        synchronized(lock) { if (live == null) live = this }
        boot(app, PhonePrefs.autoLink(app))
    }

    /* ---------- the Link ---------- */

    fun connect() {
        // A manual connect makes a single try, with no pauses for retries.
        scope.launch { wakeConnect(false) }
    }

    private suspend fun wakeConnect(retry: Boolean) {
        var left = if (retry) 36 else 1   // about three minutes when retrying
        while (left-- > 0) {
            if (once()) return
            // There is no pause after the last try, so 36 tries wait 35 times, or 175 s.
            if (!retry || left == 0) return
            // Keeps linking true during the pause, so the screen's key reads Linking….
            flow.value = flow.value.copy(status = "Waiting for Link.", ready = false, linking = true)
            delay(5000)
        }
    }

    /** One try at linking: who, then arm; then the card, the service and listening. */
    suspend fun once(): Boolean {
        flow.update { it.copy(linking = true, status = "Linking.") }
        // Every failure ends here. The Link's error text, or "no answer" when it gives none,
        // becomes a failed status, and once returns false.
        fun fail(r: JSONObject): Boolean {
            flow.update {
                it.copy(status = "Link: " + r.optString("error", "no answer"), failed = true,
                    ready = false, linking = false)
            }
            return false
        }
        val noLink = JSONObject().put("ok", false).put("error", "no Link")
        // A call that throws counts as the "no Link" answer, so failures of who and arm reach the
        // screen the same way.
        val who = try { OnceWho().run() } catch (e: Exception) { noLink }
        if (!who.optBoolean("ok")) return fail(who)
        val arm = try { OnceArm().run() } catch (e: Exception) { noLink }
        if (!arm.optBoolean("ok")) return fail(arm)
        // The token is stored before the card is signed, because linked passes it to the signer.
        token = arm.optString("token")
        address = who.optString("address")
        pubkey = who.optString("pubkey")
        val handle = who.optString("handle")
        flow.update {
            it.copy(handle = handle, balance = "${who.optLong("balance")} sats", ready = true,
                failed = false, linking = false, status = "Ready.")
        }
        // A failure to publish the card does not undo the link: it is only traced, and once still
        // returns true.
        try {
            val ts = System.currentTimeMillis()
            // The card is signed with the same canon layout as messages: kind "card", the pubkey
            // in the id slot, the fee in the n slot and the address in the mark slot.
            val sig = linked { PhoneNet.sign(it, PhoneCrypto.canon(handle, ts, "card", pubkey, FEE, "", address, 0, "")) }.second
            if (!PhoneNet.publishPhone(handle, pubkey, address, FEE, ts, sig)) PhoneTrace.add("card not published")
        } catch (e: Exception) {
            PhoneTrace.fail(e)
        }
        // The foreground service starts only after a successful link.
        ContextCompat.startForegroundService(app, Intent(app, PhoneService::class.java))
        listen()
        return true
    }

    /**
     * Returns the Link's who answer unchecked; an empty reply arrives as ok false with "no Link".
     */
    private suspend fun relinkWho(): JSONObject = PhoneNet.who()

    /** Runs a Link call with the token; a token no longer armed is replaced once, then retried. */
    private fun <T> linked(job: (String) -> T): T = try {
        job(token)
    } catch (e: IllegalStateException) {
        // Only an IllegalStateException whose message mentions "armed" leads to a relink; any
        // other failure goes to the caller unchanged.
        if (e.message?.contains("armed") != true) throw e
        PhoneTrace.add("relink: ${e.message}")
        // The relink repeats the two steps of once: who must answer ok, then arm must. If either
        // fails, the original exception is rethrown. runBlocking is used because linked itself
        // does not suspend.
        if (!runBlocking { relinkWho() }.optBoolean("ok")) throw e
        val arm = RelinkArm().run()
        if (!arm.optBoolean("ok")) throw e
        token = arm.optString("token")
        // The job runs at most twice, and a second failure goes to the caller.
        job(token)
    }

    private fun showBalance() {
        // Any failure leaves the shown balance as it was.
        val w = try { PhoneNet.who() } catch (e: Exception) { return }
        if (w.optBoolean("ok")) flow.update { it.copy(balance = "${w.optLong("balance")} sats") }
    }

    fun disconnect() {
        scope.launch {
            // An active call is hung up first, while the token still works. endCall runs even if
            // the hangup message fails.
            call?.let { c ->
                try { DisconnectHangup(this@PhoneModel, c.peer to c.id).run() } catch (e: Exception) { PhoneTrace.fail(e) }
                endCall("Hung up.")
            }
            // The loop is cancelled here. Clearing the token alone would also end it, but only
            // after its current poll and pause.
            synchronized(lock) { listening?.cancel(); listening = null }
            DisconnectDisarm(token).run()
            token = ""
            app.stopService(Intent(app, PhoneService::class.java))
            flow.update { it.copy(ready = false, linking = false, balance = "", status = "Disconnected.") }
        }
    }

    /* ---------- listening ---------- */

    private fun listen() = synchronized(lock) {
        // Cancelling any earlier loop keeps a single poller even when once runs again.
        listening?.cancel()
        listening = scope.launch {
            // The loop ends by itself once disconnect empties the token.
            while (isActive && token.isNotEmpty()) {
                // A failing poll is traced, and the loop goes on after the pause.
                try { poll() } catch (e: Exception) { PhoneTrace.fail(e) }
                delay(POLL_MS)
            }
        }
    }

    private fun poll() {
        // If txids fails or returns an empty list, the address history is used instead.
        val ids = (try { PhoneNet.txids(address) } catch (e: Exception) { emptyList() })
            .ifEmpty { PhoneNet.historyIds(address) }
        for (txid in ids) {
            // Each txid is handled once. It is marked seen before its transaction is fetched, so a
            // txid whose seal fails to open is not tried again.
            if (!firstSeen(txid)) continue
            // The sealed blob is the hex that starts with "BIE1".
            val blob = Regex("42494531(?:[0-9a-f]{2})+").find(PhoneNet.tx(txid).lowercase())?.value ?: continue
            val m = try {
                // Opening needs the Link, so it goes through linked and may relink once.
                JSONObject(linked { PhoneNet.openSeal(it, blob) })
            } catch (e: Exception) {
                PhoneTrace.add("open $txid: ${e.message}")
                continue
            }
            // A message that fails is traced, and the rest of the batch goes on.
            try { receive(m) } catch (e: Exception) { PhoneTrace.fail(e) }
        }
    }

    /** Whether [txid] is new; the newest 300 are kept in the files dir too, so a restart skips them. */
    private fun firstSeen(txid: String): Boolean = synchronized(seen) {
        // A duplicate returns false before anything is written.
        if (!seen.add(txid)) return false
        while (seen.size > 300) seen.remove(seen.first())
        // The whole kept set is rewritten on each new txid, one per line with the oldest first,
        // which is how boot reads it back.
        File(app.filesDir, SEEN_FILE).writeText(seen.joinToString("\n"))
        true
    }

    private fun receive(m: JSONObject) {
        val from = m.optString("handle")
        val kind = m.optString("kind")
        val id = m.optString("id")
        // Read once, so the checks below all see one value even if another thread changes call.
        val c = call
        // A message of the current call is checked against the card already held. Any other
        // message needs a lookup of the sender's card, and a failed lookup drops it.
        val card = if (c != null && c.id == id) c.card else try {
            CallCardLookup(from).run()
        } catch (e: Exception) {
            PhoneTrace.add("dropped $kind from $from: no card")
            return
        }
        // The signed text is rebuilt from the message's own fields in the order post uses. If any
        // field was changed, verify fails and the message is dropped.
        val canon = PhoneCrypto.canon(from, m.optLong("ts"), kind, id, m.optInt("n"), m.optString("codec"),
            m.optString("mark"), m.optInt("secs"), m.optString("audio"))
        if (!PhoneCrypto.verify(card.optString("pubkey"), canon, m.optString("sig"))) {
            PhoneTrace.add("dropped $kind from $from: bad signature")
            return
        }
        val mode = flow.value.mode
        val mine = c != null && c.id == id
        when (kind) {
            // An invite older than the caller's two rings is over: it neither rings nor is answered.
            "invite" -> if (c == null && System.currentTimeMillis() - m.optLong("ts") <= 2 * RING_MS) {
                ring(Call(id, from, card))
            }
            "accept" -> if (mine && mode == "calling") talk(c)
            "hangup" -> if (mine) endCall("Call ended.")
            "audio" -> if (mine && mode == "in call") play(m.optString("codec"), b64(m.optString("audio")))
            "greet" -> if (mine && mode == "calling") {
                // A greet answers this phone's unanswered call: the mode moves to greet and the
                // greeting plays. Once a note is sent, note ends the call.
                flow.update { it.copy(mode = "greet", status = "No answer: record a note for ${c.peer}.") }
                Ear.start(app)
                play(m.optString("codec"), b64(m.optString("audio")))
            }
            "note" -> if (PhoneBook.addMail(app, id, from, m.optLong("ts"), m.optInt("secs"),
                    m.optString("codec"), m.optInt("n"), m.optString("audio"))) {
                // Notes do not need a call. The lists and the status are refreshed only when
                // addMail returns true.
                book()
                status("New message from $from.")
            }
        }
    }

    private fun ring(c: Call) {
        // The answering machine needs both the setting and a recorded greeting; otherwise the call
        // rings.
        if (PhoneBook.answerOn && PhoneBook.greet.isNotEmpty()) {
            // The answering machine answers with the greeting instead of ringing.
            call = c
            try {
                // The length counts two samples per byte: 16000 greeting bytes give 32000 samples,
                // which is 4 s at 8000 a second.
                post("greet", c.id, codec = PhoneBook.greetCodec, secs = PhoneBook.greet.size * 2 / RATE,
                    audio = Base64.encodeToString(PhoneBook.greet, Base64.NO_WRAP))
            } finally {
                // call is set only for the post, which needs a peer, and is cleared in finally so
                // the phone stays idle and free for the next invite.
                call = null
            }
            status("Greeting sent to ${c.peer}.")
            return
        }
        call = c
        flow.update { it.copy(mode = "ringing", peer = c.peer, status = "Call from ${c.peer}.") }
    }

    /* ---------- calls ---------- */

    /** One message to the current peer, signed by the Link, sealed to the peer's card. */
    fun post(kind: String, id: String, toll: Long = 0L, n: Int = 0, codec: String = "", secs: Int = 0, audio: String = "") {
        // Fails with "no peer" unless a call is set.
        val c = call ?: error("no peer")
        val me = flow.value.handle
        val ts = System.currentTimeMillis()
        // The mark slot is always empty in the messages this phone sends.
        val sig = linked { PhoneNet.sign(it, PhoneCrypto.canon(me, ts, kind, id, n, codec, "", secs, audio)) }.second
        // The JSON carries the same fields as the signed text, so the receiving phone can rebuild
        // that text and check it.
        val json = JSONObject().put("handle", me).put("ts", ts).put("kind", kind).put("id", id).put("n", n)
            .put("codec", codec).put("mark", "").put("secs", secs).put("audio", audio).put("sig", sig)
        // getString throws when the card lacks pubkey or address; call checks both before a call
        // starts.
        val sealed = PhoneCrypto.seal(json.toString(), c.card.getString("pubkey"))
        // The toll is passed on as given, and it is 0 unless the caller of post sets one.
        linked { PhoneNet.phone(it, c.card.getString("address"), sealed, SAT_PER_KB, PhoneNet.ORACLE, toll) }
    }

    fun call(handle: String) {
        val h = handle.trim()
        // Blank input only sets a status.
        if (h.isEmpty()) { status("Type a handle to call."); return }
        // Another call is ignored while one is ringing or in progress.
        if (call != null) return
        scope.launch {
            status("Looking up $h.")
            val card = try { CallCardLookup(h).run() } catch (e: Exception) { null }
            // A card needs both fields: post seals to the pubkey and sends to the address.
            if (card == null || card.optString("pubkey").isEmpty() || card.optString("address").isEmpty()) {
                status("$h has no phone card.", true)
                return@launch
            }
            val c = Call(newId(), h, card)
            // The callee's fee from its card, or 1 when the card has none; both invites and talk's
            // tolls use it.
            val rate = card.optInt("phoneFee", 1)
            try {
                // This runs before call is set, so a failure here leaves no call; the catch then
                // finds call null and ends with the error.
                CallConnect(this@PhoneModel).run()
                call = c
                flow.update { it.copy(mode = "calling", peer = h, status = "Calling $h.") }
                CallInviteFirst(this@PhoneModel, c.id, rate).run()
                showBalance()
                // Two rings of RING_MS each, 40 s in all, match the window in which receive still
                // takes an invite. After each wait, the checks see whether call has changed or the
                // mode has left calling.
                delay(RING_MS)
                // Compared by identity, so a newer call to the same peer is not mistaken for this
                // one.
                if (call === c && flow.value.mode == "calling") {
                    CallInviteSecond(this@PhoneModel, c.id, rate).run()
                    delay(RING_MS)
                }
                if (call === c && flow.value.mode == "calling") endCall("Not answered.")
            } catch (e: Exception) {
                PhoneTrace.fail(e)
                // Only this call, or none, is ended, so a failure here does not end a newer call.
                if (call === c || call == null) endCall(e.message ?: "Call failed.", true)
            }
        }
    }

    /** Pays the house one penny's worth of sats for the call; no rate, no call. */
    suspend fun connectFee() {
        // With no rate known, the call fails.
        val sats = PhoneNet.connectSats() ?: error("No rate, no call.")
        linked { PhoneNet.pay(it, PhoneNet.HOUSE, sats) }
    }

    /** Pays the callee [rate] for one more stretch of the call [id]. */
    suspend fun toll(id: String, addr: String, rate: Int) {
        // A toll for a call that has ended or been replaced is skipped.
        if (call?.id != id) return
        linked { PhoneNet.pay(it, addr, rate.toLong()) }
        showBalance()
    }

    fun answer() {
        val c = call ?: return
        // Only a ringing call can be answered.
        if (flow.value.mode != "ringing") return
        scope.launch {
            try {
                // The accept goes out before audio starts. If it fails, the call ends as failed.
                AnswerAccept(this@PhoneModel, c.id).run()
                talk(c)
            } catch (e: Exception) {
                PhoneTrace.fail(e)
                endCall("Answer failed.", true)
            }
        }
    }

    /** The call is on: audio both ways, and the caller pays the toll while it lasts. */
    private fun talk(c: Call) {
        // Read before the mode changes: only the caller pays tolls.
        val outgoing = flow.value.mode == "calling"
        flow.update { it.copy(mode = "in call", peer = c.peer, status = "In call with ${c.peer}.") }
        Ear.start(app)
        // Without the microphone permission the call still goes on and plays incoming audio, but
        // sends none.
        if (granted()) {
            // The voice setting is read once per call. Each chunk is secs seconds of 16-bit PCM,
            // so 2 s gives 8000 × 2 × 2 = 32000 bytes.
            val secs = flow.value.voice
            // With no real cap, the Mic runs until endCall stops it.
            talk = Mic(RATE * 2 * secs, Int.MAX_VALUE) { pcm ->
                try {
                    // Runs on the mic thread. c.n++ numbers the chunks and c.ima carries the coder
                    // state across them. A failed send is traced, and the next chunk is still
                    // tried.
                    post("audio", c.id, n = c.n++, codec = "ima", secs = secs,
                        audio = Base64.encodeToString(PhoneCrypto.ima(pcm, c.ima), Base64.NO_WRAP))
                } catch (e: Exception) {
                    PhoneTrace.fail(e)
                }
            }
        }
        // Started again, so that the foreground type includes the microphone.
        ContextCompat.startForegroundService(app, Intent(app, PhoneService::class.java))
        // Pays every 60 s while this call lasts, with the first toll after one full minute. The
        // check after each delay stops a toll for a call that ended during the wait.
        if (outgoing) scope.launch {
            val rate = c.card.optInt("phoneFee", 1)
            while (call === c) {
                delay(TOLL_MS)
                if (call !== c) break
                try { CallToll(this@PhoneModel, c.id, c.card.optString("address"), rate).run() } catch (e: Exception) { PhoneTrace.fail(e) }
            }
        }
    }

    fun hangup() {
        val c = call ?: return
        scope.launch {
            // endCall runs even when the hangup message fails.
            try { DisconnectHangup(this@PhoneModel, c.peer to c.id).run() } catch (e: Exception) { PhoneTrace.fail(e) }
            endCall("Hung up.")
        }
    }

    private fun endCall(s: String, failed: Boolean = false) {
        // call is cleared first, so the ring waits, the toll loop and toll all see that the call
        // is over.
        call = null
        // Stopping waits up to three seconds for the mic thread. A chunk delivered meanwhile finds
        // call null, so its post fails with "no peer" and the failure is traced.
        talk?.stop()
        talk = null
        Ear.stop(app)
        flow.update { it.copy(mode = "idle", peer = "", status = s, failed = failed) }
    }

    /** true: record a voice note; false: stop and send it to the peer. */
    fun note(on: Boolean) {
        val c = call
        if (on) {
            // Starting needs a call, because a note always goes to the current peer; recording
            // stops at 60 s.
            if (c == null) status("Call someone first.") else if (record(60)) status("Recording a note for ${c.peer}.")
            return
        }
        // Stopping with no recording under way does nothing. If the call ended meanwhile, the
        // recording is still taken and then dropped with a status.
        val pcm = stopRecord() ?: return
        if (c == null) { status("Call someone first."); return }
        scope.launch {
            try {
                val ima = PhoneCrypto.ima(pcm)
                val id = newId()
                // Seconds, rounded up from 16-bit samples: 17000 bytes are 8500 samples, and (8500
                // + 7999) / 8000 = 2 s.
                val secs = (pcm.size / 2 + RATE - 1) / RATE
                val part = 16_000   // four seconds of ADPCM a message
                // The parts share one id and are numbered from 0. For example, 40000 bytes of
                // ADPCM go out as three parts of 16000, 16000 and 8000.
                for (n in 0 until (ima.size + part - 1) / part) {
                    val a = ima.copyOfRange(n * part, minOf(ima.size, (n + 1) * part))
                    // A failed part stops the rest, and the note is reported as not sent.
                    post("note", id, n = n, codec = "ima", secs = secs, audio = Base64.encodeToString(a, Base64.NO_WRAP))
                }
                showBalance()
                // A note left after a greeting ends that call; otherwise the call goes on.
                if (flow.value.mode == "greet") endCall("Note sent.") else status("Note sent.")
            } catch (e: Exception) {
                PhoneTrace.fail(e)
                status("Note not sent: ${e.message}", true)
            }
        }
    }

    private fun granted() = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    private fun record(capSecs: Int): Boolean {
        // Returns false without the permission or while any recording is on; notes and the
        // greeting share this one recorder.
        if (!granted()) { status("The microphone is not allowed.", true); return false }
        if (rec != null) return false
        val out = ByteArrayOutputStream()
        recPcm = out
        // Chunks are RATE / 5 = 1600 bytes, or 0.1 s, and the cap for 60 s is 8000 × 2 × 60 =
        // 960000 bytes. Writes lock on out because the mic thread appends to it.
        rec = Mic(RATE / 5, RATE * 2 * capSecs) { synchronized(out) { out.write(it) } }
        return true
    }

    private fun stopRecord(): ByteArray? {
        val r = rec ?: return null
        // The thread is stopped before the bytes are read, so its last chunk is included when it
        // ends within the wait.
        r.stop()
        rec = null
        val pcm = synchronized(recPcm) { recPcm.toByteArray() }
        if (pcm.isEmpty()) { status("Nothing was recorded."); return null }
        return pcm
    }

    /* ---------- greeting and messages ---------- */

    fun recordGreet() {
        // The same action starts and stops: with no recording on, it starts one capped at 20 s;
        // otherwise it stops the recording and saves it.
        if (rec == null) {
            if (record(20)) status("Recording the greeting.")
            return
        }
        val pcm = stopRecord() ?: return
        // The greeting is stored ADPCM-coded and tagged "ima", which play decodes back to PCM.
        PhoneBook.setGreet(app, "ima", PhoneCrypto.ima(pcm))
        book()
        status("Greeting saved.")
    }

    fun playGreet() {
        if (PhoneBook.greet.isEmpty()) { status("No greeting recorded."); return }
        Ear.start(app)
        play(PhoneBook.greetCodec, PhoneBook.greet)
        status("Playing the greeting.")
    }

    private fun play(codec: String, bytes: ByteArray) {
        // Only "ima" is decoded to PCM first; the bytes of any other codec go to Ear unchanged.
        if (codec == "ima") Ear.playPcm(PhoneCrypto.pcm(bytes)) else Ear.play(bytes)
    }

    /**
     * Bad Base64 gives an empty array instead of an error.
     */
    private fun b64(s: String): ByteArray = try { Base64.decode(s, Base64.DEFAULT) } catch (e: Exception) { ByteArray(0) }

    fun playMail(id: String) {
        // A missing message only sets a status.
        val (codec, bytes) = PhoneBook.audio(id) ?: run { status("That row has no message."); return }
        // The length comes from either list, and is 0 when the id is in neither.
        val secs = (PhoneBook.rows() + PhoneBook.savedRows()).firstOrNull { it.id == id }?.secs ?: 0
        Ear.start(app)
        play(codec, bytes)
        // The token handed to BeginPlay. A later playMail or stopPlayback raises playToken past
        // it.
        val t = synchronized(lock) { ++playToken }
        flow.update { it.copy(status = "Playing.", playingId = id, playingLeft = secs, playingPaused = false) }
        // A message is marked heard when its playback starts, not when it ends.
        PhoneBook.markHeard(app, id)
        book()
        scope.launch { BeginPlay(secs, t, id).run() }
    }

    fun pausePlay() {
        // Does nothing when nothing is playing.
        if (flow.value.playingId.isEmpty()) return
        if (flow.value.playingPaused) {
            Ear.resume()
            flow.update { it.copy(playingPaused = false, status = "Playing.") }
        } else {
            Ear.pause()
            flow.update { it.copy(playingPaused = true, status = "Paused.") }
        }
    }

    fun stopPlayback() {
        synchronized(lock) { playToken++ }
        // During a call Ear stays on for the call's audio.
        if (call == null) Ear.stop(app)
        flow.update {
            it.copy(playingId = "", playingLeft = 0, playingPaused = false,
                status = if (it.status == "Playing." || it.status == "Paused.") "Ready." else it.status)
        }
    }

    fun deleteMail(id: String) {
        PhoneBook.deleteMail(app, id)
        book()
        status("Message deleted.")
    }

    fun saveMail(id: String) {
        // An empty answer means success; any other text is shown as it is.
        val answer = PhoneBook.saveMail(app, id)
        book()
        status(answer.ifEmpty { "Message saved." })
    }

    fun deleteSaved(id: String) {
        PhoneBook.deleteSaved(app, id)
        book()
        status("Saved message deleted.")
    }

    /* ---------- contacts and settings ---------- */

    fun addContact(handle: String) {
        // An empty answer means the contact was added; any other text is shown instead.
        val answer = PhoneBook.addContact(app, handle)
        book()
        status(answer.ifEmpty { "Contact added." })
    }

    fun removeContact(handle: String) {
        PhoneBook.removeContact(app, handle)
        book()
        status("Contact removed.")
    }

    fun toggleSpeaker() {
        val on = !flow.value.speaker
        Ear.setSpeaker(app, on)
        flow.update { it.copy(speaker = on) }
    }

    /**
     * Kept only in the screen state, not in PhonePrefs; talk reads it when a call starts.
     */
    fun setVoice(secs: Int) = flow.update { it.copy(voice = secs) }

    fun setTheme(name: String) {
        PhonePrefs.setTheme(app, name)
        flow.update { it.copy(theme = name) }
    }

    fun setVolume(level: Int) {
        PhonePrefs.setVolume(app, level)
        // The screen shows Ear.gain as read back after setting it, not level itself.
        Ear.gain = level
        flow.update { it.copy(volume = Ear.gain) }
    }

    fun setAutoOn(on: Boolean) {
        PhonePrefs.setAutoOn(app, on)
        flow.update { it.copy(autoOn = on) }
    }

    fun setAutoLink(on: Boolean) {
        PhonePrefs.setAutoLink(app, on)
        flow.update { it.copy(autoLink = on) }
    }

    fun setAnswer(on: Boolean) {
        PhoneBook.setAnswer(app, on)
        flow.update { it.copy(answerOn = on) }
    }
}
