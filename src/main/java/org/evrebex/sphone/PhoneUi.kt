/*
 * Immutable snapshot of the phone screen's state: link and call status, audio settings, theme,
 * contacts, voicemail lists and greeting flag. The defaults describe an unlinked, idle phone.
 */
package org.evrebex.sphone

/**
 * All fields are vals, so an update means building a new instance, usually with the data-class
 * copy, which keeps every field not named.
 */
data class PhoneUi(
    val status: String = "Open Link on this phone.",
    val handle: String = "",
    val mode: String = "idle",
    val peer: String = "",
    val ready: Boolean = false,
    val balance: String = "",
    val failed: Boolean = false,
    val linking: Boolean = false,
    val speaker: Boolean = false,
    val muted: Boolean = false,
    val voice: Int = 2,
    val log: String = "",
    val versionLine: String = "Version 0.001",
    val updateUrl: String = "",
    val theme: String = "gold",
    val autoOn: Boolean = false,
    val autoLink: Boolean = false,
    val volume: Int = 100,
    val answerOn: Boolean = false,
    val contacts: List<String> = emptyList(),
    val mail: List<MailRow> = emptyList(),
    val unheard: Boolean = false,
    val playingId: String = "",
    val playingLeft: Int = 0,
    val playingPaused: Boolean = false,
    val saved: List<MailRow> = emptyList(),
    val hasGreet: Boolean = false)
