/*
 * Builds the activity's screen: on creation it asks for any missing notification and microphone
 * permissions, then renders PhoneScreen from the view model's UI state, handing it bound
 * PhoneModel method references so user actions go back to the view model.
 */
package org.evrebex.sphone

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import org.evrebex.sphone.ui.PhoneScreen

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same PhoneModel survives configuration changes such as
     * rotation.
     */
    private val vm: PhoneModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pede as permissões de runtime que ainda faltam:
        //  - POST_NOTIFICATIONS (Android 13+)
        //  - RECORD_AUDIO
        val needed = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(android.Manifest.permission.POST_NOTIFICATIONS)
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED)
            needed.add(android.Manifest.permission.RECORD_AUDIO)
        // The request is asynchronous, so setContent below runs at once whatever the user later
        // decides.
        if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), 7)
        setContent {
            // Recomposes PhoneScreen each time vm.ui emits a new state.
            val ui by vm.ui.collectAsState()
            // Arguments are positional, so this order must match PhoneScreen's parameter order.
            PhoneScreen(ui, vm::connect, vm::call, vm::answer, vm::hangup, vm::note,
                vm::disconnect, vm::toggleSpeaker, vm::setVoice, vm::setTheme,
                vm::setVolume, vm::setAutoOn, vm::setAutoLink, vm::setAnswer,
                vm::addContact, vm::removeContact,
                vm::recordGreet, vm::playGreet,
                vm::playMail, vm::deleteMail,
                vm::saveMail, vm::deleteSaved,
                vm::pausePlay, vm::stopPlayback)
        }
    }
}
