/*
 * The host's part: Robolectric stands in for the Android device. `main` starts the stand-ins (the
 * house and the Link), then launches MainActivity as the launcher would, keeps the main looper
 * running, answers the permission dialog with "allow", gives the microphone a plain tone, keeps
 * the app's data in target/device from one start to the next (the device's storage), prints
 * each new status line of the app, and delivers a user's steps, one a line, from the file named in
 * the first argument or from standard input:
 *   tap TEXT            tap the first control that shows TEXT
 *   type LABEL = TEXT   type TEXT into the field labelled LABEL
 *   wait SECONDS        let the app run
 *   save FILE.png       save the screen as a picture
 * and the steps of the other parties, for trying the jobs that need them:
 *   peer NAME [KIND [ID]]   a second phone (Peer.kt): publish its card, or send alice a message of
 *                           KIND (invite, accept, hangup, audio, note, greet; the last three carry a
 *                           second of tone) for call ID (by default the call alice invited it to)
 *   peer NAME inbox         print what reached the second phone, opened and checked
 *   link off|on|disarm|balance   stop or serve the Link stand-in, disarm its tokens, print its balance
 *   boot                    the device restarts: BOOT_COMPLETED goes out, and the services that it
 *                           starts run, printing their foreground notifications
 */
package org.evrebex.sphone.stubs

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.math.sin
import org.evrebex.sphone.MainActivity
import org.evrebex.sphone.PhoneCrypto
import org.evrebex.sphone.PhoneModel
import org.evrebex.sphone.PhoneService
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper

/** The stand-ins, started once for the JVM, since their ports can be bound once. */
object Stands {
    val house: House by lazy { House().serve() }
    val link: Link by lazy { Link("alice", house).serve() }
}

/** The device's microphone: a 440 Hz tone, given at the pace of 8 kHz 16-bit mono. */
object Tone : ShadowAudioRecord.AudioRecordSource {
    private var t = 0L
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val n = sizeInBytes and 1.inv()
        Thread.sleep(n / 16L)
        for (i in 0 until n / 2) {
            val v = (8000 * sin(2 * Math.PI * 440 * t++ / 8000)).toInt()
            audioData[offsetInBytes + 2 * i] = v.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
        }
        return n
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class Host {
    /** The stand-ins come up first, inside the host, as the app reaches them from its start. */
    @get:Rule(order = 0) val stands = object : ExternalResource() { override fun before() { Stands.link } }

    /** The device's storage: the app's data lies in target/device between starts. */
    @get:Rule(order = 1) val storage = object : ExternalResource() {
        val device = File(System.getProperty("sphone.device", "target/device"))
        val data get() = ApplicationProvider.getApplicationContext<Application>().dataDir
        override fun before() { if (device.isDirectory) device.copyRecursively(data, true) }
        override fun after() { device.deleteRecursively(); data.copyRecursively(device, true) }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            ShadowLooper.idleMainLooper()
            rule.waitForIdle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    @Test
    fun run() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowAudioRecord.setSourceProvider { Tone }
        var last = ""
        val watch = thread(isDaemon = true) {
            // The run's end interrupts this watcher.
            while (true) {
                val s = PhoneModel.flow.value.status
                if (s != last) { last = s; println("status: $s") }
                try { Thread.sleep(20) } catch (e: InterruptedException) { break }
            }
        }
        idle(500)
        val steps = System.getProperty("sphone.steps")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        for (raw in steps.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("step: $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (word) {
                    "tap" -> rule.onAllNodes(hasText(rest) or hasContentDescription(rest))[0].apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> rule.onNode(hasSetTextAction() and hasText(rest.substringBefore('=').trim()))
                        .apply { runCatching { performScrollTo() } }.performTextReplacement(rest.substringAfter('=').trim())
                    "wait" -> idle((rest.toDouble() * 1000).toLong())
                    "save" -> save(File(rest))
                    "peer" -> peer(rest.split(' '))
                    "boot" -> boot()
                    "link" -> when (rest) {
                        "off" -> Stands.link.stop()
                        "on" -> Stands.link.serve()
                        "disarm" -> Stands.link.disarmAll()
                        else -> println("link balance: ${Stands.link.balance}")
                    }
                    else -> println("unknown step: $line")
                }
            } catch (e: Throwable) {
                println("step failed: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            idle(300)
        }
        watch.interrupt()
    }

    private fun boot() {
        val app = rule.activity.application
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(300)
        while (true) {
            val start = shadowOf(app).nextStartedService ?: break
            val service = Robolectric.buildService(PhoneService::class.java, start).create().startCommand(0, 1).get()
            val note = shadowOf(service).lastForegroundNotification
            println("service ${start.action}: notification ${note?.extras?.getString("android.title")}: ${note?.extras?.getString("android.text")}")
        }
    }

    private val peers = HashMap<String, Peer>()

    private fun peer(words: List<String>) {
        val p = peers.getOrPut(words[0]) { Peer(words[0]).also { println("peer ${it.handle}: card published") } }
        val kind = words.getOrNull(1) ?: return
        if (kind == "inbox") {
            for (m in p.inbox()) println("${p.handle} got ${m.getString("kind")} id=${m.getString("id")} from ${m.getString("handle")}, signed: ${p.fromAlice(m)}")
            return
        }
        val id = words.getOrNull(2) ?: p.inbox().firstOrNull { it.getString("kind") == "invite" }?.getString("id")
            ?: "call-${System.currentTimeMillis()}"
        val tone = ByteArray(16000).also { Tone.readInByteArray(it, 0, it.size, true) }
        val audio = if (kind in listOf("audio", "note", "greet")) Base64.getEncoder().encodeToString(PhoneCrypto.ima(tone)) else ""
        p.send(kind, id, codec = if (audio.isEmpty()) "" else "ima", secs = if (audio.isEmpty()) 0 else 1, audio = audio)
        println("${p.handle} sent $kind id=$id")
    }

    private fun save(file: File) {
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved: $file")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("sphone.steps", it) }
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.setProperty("sphone.web", "127.0.0.1")
            System.setProperty("javax.net.ssl.trustStore", "target/trust.p12")
            System.setProperty("javax.net.ssl.trustStorePassword", "sphone")
            val result = JUnitCore.runClasses(Host::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
