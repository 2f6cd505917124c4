/*
 * Holds a support ticket's id, code, status and messages; every field has an empty default.
 */
package es.rentatec.decatransportes.model

data class SupportConversation(
    val ticketId: Long = 0,
    val ticketCode: String = "",
    val status: String = "",
    val messages: List<SupportMessage> = emptyList(),
)
