package org.evrebex.sphone

import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** The device's speaker: Robolectric's AudioTrack takes bytes only; this one counts the samples Ear writes. */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        samples.addAndGet(sizeInShorts)
        return sizeInShorts
    }

    companion object { val samples = AtomicInteger() }
}
