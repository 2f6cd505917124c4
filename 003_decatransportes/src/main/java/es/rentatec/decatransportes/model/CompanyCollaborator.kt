/*
 * Models one collaborator company in the directory, with a trimmed copy, a check that returns the
 * first problem as a Spanish user message (or null when valid), and a JSON form for requests. The
 * check always runs on the trimmed copy, while json() writes the fields exactly as they are and
 * leaves out revision and active.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

data class CompanyCollaborator(
    val id: Long = 0,
    val name: String = "",
    val taxId: String = "",
    val contactName: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val notes: String = "",
    val revision: Long = 0,
    val active: Boolean = true,
) {
    fun normalized(): CompanyCollaborator = copy(
        name = name.trim(),
        taxId = taxId.trim(),
        contactName = contactName.trim(),
        phone = phone.trim(),
        email = email.trim(),
        address = address.trim(),
        notes = notes.trim(),
    )

    /**
     * Checks run in a fixed order: blank name, then the first field in list order that is over its
     * limit, then email format. Only the first failure is reported.
     */
    fun validationError(): String? {
        val c = normalized()
        if (c.name.isBlank()) return "Indica el nombre de la empresa colaboradora."
        val maxima = listOf(
            Triple("Nombre de empresa", c.name, 180),
            Triple("NIF / CIF", c.taxId, 40),
            Triple("Persona de contacto", c.contactName, 140),
            Triple("Teléfono", c.phone, 60),
            Triple("Correo", c.email, 254),
            Triple("Dirección", c.address, 500),
            Triple("Notas", c.notes, 4_000),
        ).firstOrNull { (_, value, limit) -> value.codePointCount(0, value.length) > limit }
        if (maxima != null) return "${maxima.first}: máximo ${maxima.third} caracteres."
        if (c.email.isNotBlank() && !Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(c.email)) {
            return "Revisa el correo del colaborador."
        }
        return null
    }

    internal fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("tax_id", taxId)
        .put("contact_name", contactName)
        .put("phone", phone)
        .put("email", email)
        .put("address", address)
        .put("notes", notes)
}
