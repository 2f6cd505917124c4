package es.rentatec.decatransportes.util

/** Signed SHA-256 digest and response bytes used as face recovery evidence. */
data class FaceRecoveryEvidence(
    val signedSha256: String,
    val response: ByteArray,
)
