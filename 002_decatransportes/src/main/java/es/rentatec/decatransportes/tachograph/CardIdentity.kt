/*
 * Holds a card holder's identity fields and derives display text from them.
 */
package es.rentatec.decatransportes.tachograph

data class CardIdentity @JvmOverloads constructor(
    val number: String,
    val surname: String,
    val firstNames: String,
    val validFrom: String,
    val validUntil: String,
    val issuingState: Int? = null
) {
    /**
     * Trimming drops the joining space when either name part is empty, and a blank result shows a
     * placeholder.
     */
    val displayName: String get() = (firstNames + " " + surname).trim().ifBlank { "Titular sin nombre legible" }
    /**
     * Numbers of four characters or fewer show a placeholder, so only longer numbers reveal their
     * last four.
     */
    val maskedNumber: String get() = if (number.length > 4) "•••• " + number.takeLast(4) else "Sin número legible"
}
