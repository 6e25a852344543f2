/*
 * Draws the app's single screen from one PhoneUi value and passes every press to a callback,
 * holding no phone logic itself. The palette comes from the theme name. When the settings panel is
 * open it replaces the call, contact, mail and greeting controls, while the status tile, the trace
 * and the version line always show. A few controls keep remembered local state: the settings
 * switch, the typed handles, and the labels of the note and greeting keys, which flip on every tap
 * without reading the model.
 */
package org.evrebex.sphone.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.evrebex.sphone.MailRow
import org.evrebex.sphone.PhoneUi
import org.evrebex.sphone.R

/**
 * File-private; as a data class, instances compare equal field by field.
 */
private data class Paint(
    val well: Brush,
    val cream: Color,
    val mute: Color,
    val accent: Color,
    val deep: Color,
    val field: Color,
    val onAccent: Color,
    val tileTop: Color,
    val tileLine: Color,
    val connectOn: Color,
)

/** The palettes that setTheme takes; "gold" is the default and stands for any unknown name. */
private val THEMES = listOf("gold", "blue", "green")

/**
 * Each branch passes its ten values by position, in Paint's field order, so reordering Paint's
 * fields would swap colours without any error.
 */
private fun paintOf(theme: String): Paint = when (theme) {
    "blue" -> Paint(Brush.verticalGradient(listOf(Color(0xFF0E2238), Color(0xFF050D18))), Color(0xFFEAF2FB),
        Color(0xFF9FB3C8), Color(0xFF4DA3FF), Color(0xFF0A1828), Color(0xFF15304D), Color(0xFF041222),
        Color(0xFF14304C), Color(0xFF2A4F75), Color(0xFF3DDC84))
    "green" -> Paint(Brush.verticalGradient(listOf(Color(0xFF10281B), Color(0xFF06130C))), Color(0xFFEAF7EE),
        Color(0xFFA3C2AE), Color(0xFF5FD38D), Color(0xFF0B1C12), Color(0xFF183A26), Color(0xFF06160C),
        Color(0xFF153522), Color(0xFF2C5A3E), Color(0xFFE8B84A))
    else -> Paint(Brush.verticalGradient(listOf(Color(0xFF2A2418), Color(0xFF14110B))), Color(0xFFF7EBD0),
        Color(0xFFC2B28E), Color(0xFFE8B84A), Color(0xFF1B1710), Color(0xFF3A3122), Color(0xFF241A05),
        Color(0xFF332B1D), Color(0xFF5C4C2E), Color(0xFF3DDC84))
}

/**
 * One formatter shared by every mail row: day, short month name and 24-hour time, in the UK
 * locale.
 */
private val stampFormat = SimpleDateFormat("dd MMM HH:mm", Locale.UK)

/** The phone's one screen; the callbacks come in MainActivity's order. */
@Composable
fun PhoneScreen(
    ui: PhoneUi,
    connect: () -> Unit,
    call: (String) -> Unit,
    answer: () -> Unit,
    hangup: () -> Unit,
    note: (Boolean) -> Unit,
    disconnect: () -> Unit,
    toggleSpeaker: () -> Unit,
    setVoice: (Int) -> Unit,
    setTheme: (String) -> Unit,
    setVolume: (Int) -> Unit,
    setAutoOn: (Boolean) -> Unit,
    setAutoLink: (Boolean) -> Unit,
    setAnswer: (Boolean) -> Unit,
    addContact: (String) -> Unit,
    removeContact: (String) -> Unit,
    recordGreet: () -> Unit,
    playGreet: () -> Unit,
    playMail: (String) -> Unit,
    deleteMail: (String) -> Unit,
    saveMail: (String) -> Unit,
    deleteSaved: (String) -> Unit,
    pausePlay: () -> Unit,
    stopPlayback: () -> Unit,
) {
    // Rebuilt from ui.theme on each recomposition, so a theme change shows at once.
    val p = paintOf(ui.theme)
    // Held with remember only, so the panel closes when the screen is recreated.
    var settings by remember { mutableStateOf(false) }
    // The whole screen scrolls as one column.
    Column(
        Modifier.fillMaxSize().background(p.well).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.sphone_logo), "S-Phone", Modifier.size(40.dp))
            Spacer(Modifier.width(10.dp))
            Text("S-Phone", color = p.cream, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Tapping the cog opens or closes the settings.
            Image(painterResource(R.drawable.sphone_cog), "Settings",
                Modifier.size(66.dp, 28.dp).clickable { settings = !settings })
        }
        Tile(p) {
            // A failed status shows red and bold.
            Text(ui.status, color = if (ui.failed) Color(0xFFFF6B5E) else p.cream, fontSize = 17.sp,
                fontWeight = if (ui.failed) FontWeight.Bold else FontWeight.Normal)
            // Empty values show as a dash.
            Text("Handle: ${ui.handle.ifEmpty { "-" }}   Balance: ${ui.balance.ifEmpty { "-" }}", color = p.mute)
            Text("Mode: ${ui.mode}" + if (ui.peer.isEmpty()) "" else "   Peer: ${ui.peer}", color = p.mute)
        }
        // Done inside the panel closes it through the trailing lambda.
        if (settings) Settings(p, ui, setTheme, setVolume, setVoice, setAutoOn, setAutoLink, setAnswer) { settings = false }
        else {
            // Shows Disconnect while ready; otherwise Connect, labelled Linking… while an attempt
            // is on, and pressing it then starts another attempt.
            if (ui.ready) Key("Disconnect", p.tileLine, p.cream, disconnect)
            else Key(if (ui.linking) "Linking…" else "Connect", p.connectOn, p.onAccent, connect)
            // The typed handle survives recomposition; call trims it and rejects it when blank.
            var who by remember { mutableStateOf("") }
            Field(p, who, "Handle to call") { who = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Key("Call", p.accent, p.onAccent) { call(who) }
                // Answer appears only while ringing, and Hang up in every mode except idle.
                if (ui.mode == "ringing") Key("Answer", p.connectOn, p.onAccent, answer)
                if (ui.mode != "idle") Key("Hang up", Color(0xFFD9473B), Color.White, hangup)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                var noting by remember { mutableStateOf(false) }
                // The first tap calls note(true) to record and the next calls note(false) to send.
                // The label comes from this local flag, not from the model.
                Key(if (noting) "Send note" else "Record note", p.tileLine, p.cream) { noting = !noting; note(noting) }
                Key(if (ui.speaker) "Speaker" else "Earpiece", p.tileLine, p.cream, toggleSpeaker)
            }
            Tile(p) {
                Head(p, "Contacts")
                // Each contact row offers call and remove.
                for (c in ui.contacts) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(c, color = p.cream, modifier = Modifier.weight(1f))
                    Small(p, "Call") { call(c) }
                    Small(p, "Remove") { removeContact(c) }
                }
                var add by remember { mutableStateOf("") }
                Field(p, add, "New contact") { add = it }
                // The field is cleared after every add, whatever addContact answers.
                Small(p, "Add") { addContact(add); add = "" }
            }
            Tile(p) {
                // The marker shows while any message is unheard.
                Head(p, if (ui.unheard) "Inbox ● new" else "Inbox")
                // Inbox rows can be saved. Saved rows pass null for save, so they have no save
                // button, and they delete through deleteSaved.
                for (m in ui.mail) Mail(p, ui, m, playMail, pausePlay, stopPlayback, saveMail, deleteMail)
            }
            Tile(p) {
                Head(p, "Saved")
                for (m in ui.saved) Mail(p, ui, m, playMail, pausePlay, stopPlayback, null, deleteSaved)
            }
            Tile(p) {
                Head(p, "Greeting")
                Row {
                    var greeting by remember { mutableStateOf(false) }
                    // As with the note key, the label follows a local flag, while recordGreet
                    // decides from the model whether to start or stop.
                    Small(p, if (greeting) "Stop greeting" else "Record greeting") { greeting = !greeting; recordGreet() }
                    if (ui.hasGreet) Small(p, "Play greeting", playGreet)
                }
            }
        }
        Tile(p) {
            Head(p, "Trace")
            // The trace shows in every view, settings included.
            Text(ui.log.ifEmpty { "No errors yet." }, color = p.mute, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ui.versionLine, color = p.mute)
            // The update link appears only after boot has set updateUrl, and opens it through the
            // platform's URI handler.
            if (ui.updateUrl.isNotEmpty()) {
                val open = LocalUriHandler.current
                Spacer(Modifier.width(12.dp))
                Text("Update available", color = p.accent, textDecoration = TextDecoration.Underline,
                    modifier = Modifier.clickable { open.openUri(ui.updateUrl) })
            }
        }
    }
}

/**
 * Each chip row writes straight through its setter, and the chip equal to the current value shows
 * as selected. Volume chips pass plain numbers (150 means 150%), and voice chips pass seconds of
 * audio per message.
 */
@Composable
private fun Settings(
    p: Paint, ui: PhoneUi, setTheme: (String) -> Unit, setVolume: (Int) -> Unit, setVoice: (Int) -> Unit,
    setAutoOn: (Boolean) -> Unit, setAutoLink: (Boolean) -> Unit, setAnswer: (Boolean) -> Unit, done: () -> Unit,
) = Tile(p) {
    Head(p, "Settings")
    Text("Theme", color = p.mute)
    // Theme names are shown with a capital first letter but passed on unchanged.
    Chips(p, THEMES, ui.theme, { it.replaceFirstChar { c -> c.uppercase() } }, setTheme)
    Text("Volume", color = p.mute)
    Chips(p, listOf(50, 100, 150, 200), ui.volume, { "$it%" }, setVolume)
    Text("Voice per message", color = p.mute)
    Chips(p, listOf(1, 2, 3, 4), ui.voice, { "$it s" }, setVoice)
    Toggle(p, "Start at boot", ui.autoOn, setAutoOn)
    Toggle(p, "Link at start", ui.autoLink, setAutoLink)
    Toggle(p, "Answering machine", ui.answerOn, setAnswer)
    Small(p, "Done", done)
}

/**
 * One message row. While this row's id is playing, it shows the seconds left with pause and stop
 * instead of play; a null save hides the save button.
 */
@Composable
private fun Mail(
    p: Paint, ui: PhoneUi, m: MailRow, play: (String) -> Unit, pause: () -> Unit, stop: () -> Unit,
    save: ((String) -> Unit)?, delete: (String) -> Unit,
) {
    // m.ts is taken as milliseconds for Date and shown with the shared stampFormat.
    Text("${m.from}  ${stampFormat.format(Date(m.ts))}  ${m.secs} s", color = p.cream)
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (ui.playingId == m.id) {
            Text("${ui.playingLeft} s left", color = p.accent)
            Small(p, if (ui.playingPaused) "Resume" else "Pause", pause)
            Small(p, "Stop", stop)
        } else Small(p, "Play") { play(m.id) }
        if (save != null) Small(p, "Save") { save(m.id) }
        Small(p, "Delete") { delete(m.id) }
    }
}

/**
 * The rounded panel that every section uses, with its items 4 dp apart.
 */
@Composable
private fun Tile(p: Paint, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().background(p.tileTop, RoundedCornerShape(12.dp)).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp), content = content)

@Composable
private fun Head(p: Paint, text: String) = Text(text, color = p.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)

/**
 * A filled button in the given colours.
 */
@Composable
private fun Key(text: String, bg: Color, fg: Color, onClick: () -> Unit) = Button(onClick,
    colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg)) { Text(text) }

@Composable
private fun Small(p: Paint, text: String, onClick: () -> Unit) = TextButton(onClick,
    colors = ButtonDefaults.textButtonColors(contentColor = p.accent)) { Text(text) }

/**
 * A single-line field whose colours follow the palette whether focused or not.
 */
@Composable
private fun Field(p: Paint, value: String, label: String, onChange: (String) -> Unit) = OutlinedTextField(
    value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = p.cream, unfocusedTextColor = p.cream,
        focusedContainerColor = p.field, unfocusedContainerColor = p.field, focusedLabelColor = p.accent,
        unfocusedLabelColor = p.mute, focusedBorderColor = p.accent, unfocusedBorderColor = p.tileLine))

/**
 * Works for any value type. Selection is found with ==, so a current value missing from the list
 * leaves no chip selected.
 */
@Composable
private fun <T> Chips(p: Paint, values: List<T>, now: T, name: (T) -> String, pick: (T) -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (v in values) FilterChip(v == now, { pick(v) }, { Text(name(v)) },
            colors = FilterChipDefaults.filterChipColors(labelColor = p.cream, selectedContainerColor = p.accent,
                selectedLabelColor = p.onAccent, containerColor = p.deep))
    }

/**
 * The whole row is the toggle target. The Switch gets a null handler, so it only shows the state,
 * and taps reach the row's handler once.
 */
@Composable
private fun Toggle(p: Paint, text: String, on: Boolean, set: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(on, onValueChange = set), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = p.cream, modifier = Modifier.weight(1f))
        Switch(on, null, colors = SwitchDefaults.colors(checkedTrackColor = p.accent, checkedThumbColor = p.onAccent,
            uncheckedTrackColor = p.deep, uncheckedThumbColor = p.mute))
    }
