/*
 * Allows sending only outside isolated tests and only to a "public" recipient, and only while the
 * constant flag is true and the fingerprint is 64 hex characters.
 */
package es.rentatec.decatransportes.api

object FaceProductionTrust {
    private const val endToEndVerified = true
    val verifiedFingerprint: String? =
        "94f852d267a22a6eedac61cd315f77eaf2da9486d8f8a86c4cea3d94c13594da"

    fun canSend(isIsolatedTest: Boolean, recipientType: String): Boolean {
        val verified = endToEndVerified && !isIsolatedTest && recipientType == "public"
                && verifiedFingerprint?.matches(Regex("[0-9a-fA-F]{64}")) == true
        return verified
    }
}
