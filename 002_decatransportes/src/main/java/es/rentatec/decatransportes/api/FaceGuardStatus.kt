/*
 * Checked status reply, in which the response and its recorded time are set together.
 */
package es.rentatec.decatransportes.api

import java.time.Instant

data class FaceGuardStatus(
    val state: String,
    val signedSha256: String?,
    val response: ByteArray?,
    val responseRecordedAt: Instant?
)
