/*
 * Holds one in-process store of contacts, inbox and saved voice messages, heard message ids, the
 * answering flag and greeting audio, kept as a single JSON file in the app's files directory. load
 * clears everything and refills it from that file. Mutators change the lists under the gate lock
 * and then call save, which rewrites the whole file. Messages can arrive as numbered parts through
 * addMail, and audio joins them in part order. Until load runs, every list is empty and the flags
 * are at their defaults.
 */
package org.evrebex.sphone

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object PhoneBook {

  private const val FILE = "phonebook.json"
  private val gate = Any()
  /**
   * Entries are normalized by clean, so the list holds at most one copy of each handle.
   */
  private val contacts = ArrayList<String>()
  /**
   * addMail keeps at most 20 mails here and drops the oldest-added first; load applies no cap.
   */
  private val inbox = ArrayList<Mail>()
  private val saved = ArrayList<Mail>()
  /**
   * markHeard trims this list to the 80 most recently marked ids.
   */
  private val heard = ArrayList<String>()

  var answerOn = false
    private set
  var greet = ByteArray(0)
    private set
  var greetCodec = ""
    private set

  /**
   * n orders the parts; audio stays as Base64 text until audio decodes it.
   */
  private class Part(val n: Int, val audio: String)
  /**
   * ts and secs are mutable so that later parts can raise them.
   */
  private class Mail(
    val id: String,
    val from: String,
    var ts: Long,
    var secs: Int,
    var codec: String,
    val parts: ArrayList<Part>
  )

  fun load(ctx: Context) {
    var dirty = false
    synchronized(gate) {
      contacts.clear()
      inbox.clear()
      saved.clear()
      heard.clear()
      answerOn = false
      greet = ByteArray(0)
      greetCodec = ""
      val f = File(ctx.filesDir, FILE)
      if (!f.exists()) return

      // An unreadable or malformed file leaves the cleared defaults in place and writes nothing
      // back.
      val r = try { JSONObject(f.readText()) } catch (e: Exception) { return }

      answerOn = r.optBoolean("answer")

      val c = r.optJSONArray("contacts") ?: JSONArray()
      for (i in 0 until c.length()) {
        val n = clean(c.optString(i))
        if (n.isNotEmpty()) if (n !in contacts) contacts.add(n)
      }

      greetCodec = r.optString("greetCodec")
      val g = r.optString("greet")
      // A greeting that fails to decode becomes empty, which counts as no greeting.
      if (g.isNotEmpty()) greet = try { Base64.decode(g, Base64.DEFAULT) } catch (e: Exception) { ByteArray(0) }

      readMails(r.optJSONArray("inbox"), inbox)
      readMails(r.optJSONArray("saved"), saved)

      if (r.has("heard")) {
        val h = r.optJSONArray("heard") ?: JSONArray()
        for (i in 0 until h.length()) {
          val id = h.optString(i)
          if (id.isNotEmpty()) if (id !in heard) heard.add(id)
        }
      } else {
        // no heard list stored yet: treat everything already in the inbox as heard
        for (m in inbox) heard.add(m.id)
        dirty = true
      }
    }
    /**
     * The write happens after the lock is released; save takes the lock itself while it builds and
     * writes the JSON.
     */
    if (dirty) save(ctx)
  }

  fun names(): List<String> = synchronized(gate) { contacts.toList() }

  /**
   * MailRow snapshots are built under the lock, so callers never touch the live Mail objects.
   */
  fun rows(): List<MailRow> = synchronized(gate) { inbox.map { row(it) } }
  fun savedRows(): List<MailRow> = synchronized(gate) { saved.map { row(it) } }

  fun unheard(): Boolean = synchronized(gate) { inbox.any { it.id !in heard } }

  fun markHeard(ctx: Context, id: String) {
    if (id.isEmpty()) return
    var dirty = false
    synchronized(gate) {
      if (id !in heard) {
        heard.add(id)
        // Example: marking an 81st id removes the earliest one, so 80 remain.
        while (heard.size > 80) heard.removeAt(0)
        dirty = true
      }
    }
    if (dirty) save(ctx)
  }

  /** Assembled audio for a mail, whichever box it sits in. */
  fun audio(id: String): Pair<String, ByteArray>? = synchronized(gate) {
    // The inbox is searched first, so if both boxes hold the id, the inbox copy's codec and parts
    // are used.
    val m = inbox.firstOrNull { it.id == id } ?: saved.firstOrNull { it.id == id } ?: return@synchronized null
    val buf = ByteArrayOutputStream()
    // Sorting means parts that arrived as 2, 0, 1 still play as 0, 1, 2; a part that fails to
    // decode is skipped.
    for (p in m.parts.sortedBy { it.n }) {
      buf.write(try { Base64.decode(p.audio, Base64.DEFAULT) } catch (e: Exception) { continue })
    }
    val bytes = buf.toByteArray()
    // If no part decodes to any bytes, the result is null rather than empty audio.
    if (bytes.isNotEmpty()) m.codec to bytes else null
  }

  fun setAnswer(ctx: Context, on: Boolean) {
    synchronized(gate) { answerOn = on }
    save(ctx)
  }

  fun addContact(ctx: Context, raw: String): String {
    val n = clean(raw)
    // The empty string means success; any other value is a message for the user.
    if (n.isEmpty()) return "Type a handle to add."
    synchronized(gate) {
      if (n in contacts) return "Already in contacts."
      contacts.add(n)
    }
    save(ctx)
    return ""
  }

  fun removeContact(ctx: Context, raw: String) {
    val n = clean(raw)
    // Cleaning the input first means "@Bob" removes the stored "bob".
    synchronized(gate) { contacts.removeAll { it == n } }
    save(ctx)
  }

  /** Adds one part of a message. True when something new was stored. */
  fun addMail(ctx: Context, id: String, from: String, ts: Long, secs: Int,
              codec: String, n: Int, audioB64: String): Boolean {
    if (id.isEmpty() || audioB64.isEmpty()) return false
    var fresh = false
    synchronized(gate) {
      val m = inbox.firstOrNull { it.id == id }
      if (m == null) {
        // The first part of an unknown id creates the mail, and an empty codec defaults to "gsm".
        inbox.add(Mail(id, from, ts, secs, codec.ifEmpty { "gsm" }, arrayListOf(Part(n, audioB64))))
        // A 21st mail evicts the earliest-added one, whatever its timestamp.
        while (inbox.size > 20) inbox.removeAt(0)
        fresh = true
      } else if (m.parts.none { it.n == n }) {
        m.parts.add(Part(n, audioB64))
        if (secs > m.secs) m.secs = secs
        if (ts > m.ts) m.ts = ts
        fresh = true
      }
    }
    if (fresh) save(ctx)
    return fresh
  }

  fun deleteMail(ctx: Context, id: String) {
    synchronized(gate) { inbox.removeAll { it.id == id } }
    save(ctx)
  }

  /** Save an inbox message into the Saved box. Keeps the inbox copy. */
  fun saveMail(ctx: Context, id: String): String {
    synchronized(gate) {
      val m = inbox.firstOrNull { it.id == id } ?: return "That row has no message."
      if (saved.any { it.id == id }) return "Already saved."
      // The parts list is copied, so parts later added to the inbox mail do not change the saved
      // one.
      saved.add(copyOf(m))
    }
    save(ctx)
    return ""
  }

  fun deleteSaved(ctx: Context, id: String) {
    synchronized(gate) { saved.removeAll { it.id == id } }
    save(ctx)
  }

  fun setGreet(ctx: Context, codec: String, raw: ByteArray) {
    synchronized(gate) { greet = raw; greetCodec = codec }
    save(ctx)
  }

  private fun readMails(arr: JSONArray?, into: ArrayList<Mail>) {
    if (arr == null) return
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      val id = o.optString("id")
      if (id.isEmpty()) continue
      val parts = ArrayList<Part>()
      val pa = o.optJSONArray("parts")
      if (pa != null) for (k in 0 until pa.length()) {
        val p = pa.optJSONObject(k) ?: continue
        val a = p.optString("audio")
        if (a.isNotEmpty()) parts.add(Part(p.optInt("n"), a))
      }
      val audio = o.optString("audio")
      // If there is no usable parts array, a top-level audio string is read as part 0.
      if (parts.isEmpty() && audio.isNotEmpty()) parts.add(Part(0, audio))
      // A mail with no audio at all is dropped while loading.
      if (parts.isEmpty()) continue
      into.add(Mail(
        id,
        o.optString("from"),
        o.optLong("ts"),
        o.optInt("secs", 1),
        o.optString("codec").ifEmpty { "gsm" },
        parts
      ))
    }
  }

  private fun writeMails(src: List<Mail>): JSONArray {
    val arr = JSONArray()
    for (m in src) {
      val pa = JSONArray()
      for (p in m.parts.sortedBy { it.n }) pa.put(JSONObject().put("n", p.n).put("audio", p.audio))
      arr.put(JSONObject()
        .put("id", m.id)
        .put("from", m.from)
        .put("ts", m.ts)
        .put("secs", m.secs)
        .put("codec", m.codec)
        .put("parts", pa))
    }
    return arr
  }

  private fun row(m: Mail) = MailRow(m.id, m.from, m.ts, m.secs, m.codec)

  private fun copyOf(m: Mail): Mail {
    val parts = ArrayList<Part>()
    for (p in m.parts) parts.add(Part(p.n, p.audio))
    return Mail(m.id, m.from, m.ts, m.secs, m.codec, parts)
  }

  private fun clean(raw: String): String =
    raw.trim().lowercase().removePrefix("@").substringBefore("@")

  private fun save(ctx: Context) {
    val r = JSONObject()
    synchronized(gate) {
      r.put("answer", answerOn)
      val c = JSONArray()
      for (n in contacts) c.put(n)
      r.put("contacts", c)
      r.put("greetCodec", greetCodec)
      // An empty greeting is stored as "", which load reads as no greeting.
      r.put("greet", if (greet.isEmpty()) "" else Base64.encodeToString(greet, Base64.NO_WRAP))
      r.put("inbox", writeMails(inbox))
      r.put("saved", writeMails(saved))
      val h = JSONArray()
      for (id in heard) h.put(id)
      r.put("heard", h)
      // The file is written inside the lock, so two saves cannot interleave their writes.
      File(ctx.filesDir, FILE).writeText(r.toString())
    }
  }
}
