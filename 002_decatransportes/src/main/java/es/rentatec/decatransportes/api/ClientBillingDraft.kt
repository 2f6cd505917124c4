package es.rentatec.decatransportes.api

// The client card's editable draft is the details themselves; the form names it a draft.
typealias ClientBillingDraft = ClientBillingDetails

// The form's chips: code and label, in the order they show.
val clientBillingRecipientTypes = listOf(
    "business" to "Empresa / autónomo",
    "individual" to "Particular",
    "public" to "Administración pública",
)

val clientBillingPersonTypes = listOf(
    "J" to "Persona jurídica",
    "F" to "Persona física",
)

val clientBillingSectionTitles = listOf("Destinatario y domicilio", "Centros DIR3 y referencias", "Resumen")

// The stored details of the loaded snapshot, or a blank card for the client when they belong
// to a previous tax id.
fun ClientBillingDetails.Companion.fromClient(snapshot: ClientBillingDetailsSnapshot): ClientBillingDetails = snapshot.details

fun ClientBillingDetails.Companion.blankForClient(snapshot: ClientBillingDetailsSnapshot): ClientBillingDetails = ClientBillingDetails()

fun ClientBillingDetails.withCustomer(customer: ClientBillingParty): ClientBillingDetails = copy(customer = customer)

fun ClientBillingDetails.withCenter(key: String, center: ClientBillingCenter): ClientBillingDetails = copy(centers = centers + (key to center))

fun clientBillingCenterComplete(key: String, center: ClientBillingCenter): Boolean =
    key.isNotBlank() && center.code.isNotBlank() && center.address.street.isNotBlank()

fun formatClientBillingAddressLine(address: ClientBillingAddress): String = address.formatted().ifBlank { "Pendiente" }

fun formatClientBillingPersonType(personType: String): String =
    clientBillingPersonTypes.firstOrNull { it.first == personType }?.second ?: "Pendiente"
