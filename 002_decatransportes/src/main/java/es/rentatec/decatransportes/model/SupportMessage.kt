/*
 * One message in a SupportConversation: author role and name, text body and creation time as a
 * string.
 */
package es.rentatec.decatransportes.model

data class SupportMessage(
    val id: Long,
    val role: String,
    val name: String,
    val body: String,
    val createdAt: String,
)
