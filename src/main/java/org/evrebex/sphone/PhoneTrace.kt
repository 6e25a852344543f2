/*
 * Collects timestamped error text in a bounded in-memory queue and pushes the whole joined log to
 * one registered watcher. add formats and trims a line, appends it under the lock, drops the
 * oldest entries beyond 60, and snapshots the joined text. fail turns a Throwable into such a
 * line. Registering a new watcher replaces the previous one.
 */
package org.evrebex.sphone

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps recent failure traces inside the phone process.
 *
 * Holds at most 60 timestamped entries of up to 1600 characters each; a
 * single watcher is told the full joined text after every addition.
 */
object PhoneTrace {

    private val lock = Any()
    private val lines = ArrayDeque<String>()
    private var watch: ((String) -> Unit)? = null

    fun watch(onChange: (String) -> Unit) {
        synchronized(lock) { watch = onChange }
    }

    fun add(line: String) {
        // A new formatter is made on each call. Trimming happens before the 1600-character cut, so
        // surrounding whitespace does not use up the limit.
        val text = SimpleDateFormat("HH:mm:ss.SSS", Locale.UK).format(Date()) +
            "  " + line.trim().take(1600)
        val captured = synchronized(lock) {
            lines.addLast(text)
            while (lines.size > 60) lines.removeFirst()
            lines.joinToString("\n\n")
        }
        // The watcher is read under the lock but called outside it, and it receives the snapshot
        // taken by this call.
        synchronized(lock) { watch }?.invoke(captured)
    }

    fun text(): String = synchronized(lock) {
        if (lines.isEmpty()) "No errors yet."
        else lines.joinToString("\n\n")
    }

    /** Throwable trace with only this app's frames, then added to the same recent-error buffer. */
    fun fail(e: Throwable) {
        // Each frame becomes, e.g., "  PhoneService.onStartCommand:84". Frames from other packages
        // are dropped, so if none match, only the header line remains.
        val phone = e.stackTrace
            .filter { it.className.startsWith("org.evrebex.sphone") }
            .take(8)
            .joinToString("\n") { "  ${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        // A null message becomes empty, and newlines are flattened so the header stays on one
        // line.
        val message = e.message?.take(400)?.replace('\n', ' ') ?: ""
        add("${e.javaClass.simpleName}: $message\n$phone")
    }
}
