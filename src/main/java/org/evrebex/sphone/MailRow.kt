package org.evrebex.sphone

/** One message as the inbox and the saved box list it; built by PhoneBook.row. */
data class MailRow(val id: String, val from: String, val ts: Long, val secs: Int, val codec: String)
