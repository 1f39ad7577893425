/*
 * Constants shared by the sender and the receivers of audio broadcasts. Both sides must use these
 * keys and type codes, because the values travel only as plain Intent extras.
 */
package com.pritanor.android.inbox.helpers

/**
 * The extras of the local broadcasts InboxAudioPlayer sends under an inbox message's trid: the
 * event's type under [typeKey], and with progress and position events the playback position and
 * duration in milliseconds.
 */
object SMTInboxAudioPlayerService {
    const val typeKey = "smt_audio_event"
    const val positionKey = "smt_audio_position"
    const val durationKey = "smt_audio_duration"

    const val progressType = 1
    const val positionType = 2
    const val stoppedType = 3
    const val errorType = 4
}
