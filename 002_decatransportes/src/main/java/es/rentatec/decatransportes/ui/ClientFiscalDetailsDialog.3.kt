/*
 * Provides form pieces and state handlers for editing a client's billing details draft held in a
 * MutableState. Every draft handler reads the current value through readDraft, builds a changed
 * copy with the data class copy function and stores it back through writeDraft, so each edit
 * replaces the whole draft. Customer edits go through the nested customer copy, while center edits
 * replace a single entry of the centers map under its key. Section and center choices only pass
 * the picked index on to setSection and setCenterIndex.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import es.rentatec.decatransportes.api.ClientBillingAddress
import es.rentatec.decatransportes.api.ClientBillingCenter
import es.rentatec.decatransportes.api.ClientBillingDetails
import java.util.Locale

@Composable
private fun ClientBillingAddressFields(
    address: ClientBillingAddress,
    editable: Boolean,
    onChange: (ClientBillingAddress) -> Unit
) {
    // The lambda is remembered with address and onChange as keys, so it is rebuilt whenever either
    // changes; without those keys it would keep the first address it saw and addressStreetChanged
    // would build from stale fields.
    PremiumTextField(
        address.street,
        remember(address, onChange) {
            { value -> addressStreetChanged(onChange, address, value) }
        },
        "Calle y número",
        Modifier.fillMaxWidth(),
        enabled = editable
    )

    // Each group of address components sits in its own full-width BoxWithConstraints, so each
    // child gets the available width as its constraints.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        AddressComponentsPrimary(address, onChange, editable)
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        AddressComponentsSecondary(address, onChange, editable)
    }
}

private fun onIdentityReviewedChange(identityReviewed: MutableState<Boolean>, it: Boolean) {
    setIdentityReviewed(identityReviewed, it)
}

private fun onSectionSelected(index: Int, section: MutableIntState) {
    setSection(section, index)
}

@Composable
private fun SectionTitle(title: String) {
    Text(title)
}

// The client kind also fixes the person type for individuals and public bodies.
private fun onClientKindSelected(key: String, draft: MutableState<ClientBillingDetails>) {
    val details = readDraft(draft)
    // For example, key "individual" sets personType to "F", "public" sets "J", and any other key
    // keeps the person type the draft already had.
    writeDraft(draft, details.copy(
        kind = key,
        customer = readDraft(draft).customer.copy(
            personType = when (key) {
                "individual" -> "F"
                "public" -> "J"
                else -> readDraft(draft).customer.personType
            }
        )
    ))
}

@Composable
private fun ClientKindLabel(label: String) {
    Text(label)
}

private fun onPersonTypeSelected(key: String, draft: MutableState<ClientBillingDetails>) {
    writeDraft(draft, readDraft(draft).copy(customer = readDraft(draft).customer.copy(personType = key)))
}

@Composable
private fun PersonTypeLabel(label: String) {
    Text(label)
}

private fun onCustomerNameChanged(draft: MutableState<ClientBillingDetails>, it: String) {
    writeDraft(draft, readDraft(draft).copy(customer = readDraft(draft).customer.copy(name = it)))
}

private fun onCustomerSurnameChanged(draft: MutableState<ClientBillingDetails>, it: String) {
    writeDraft(draft, readDraft(draft).copy(customer = readDraft(draft).customer.copy(surname = it)))
}

private fun onCustomerTaxIdChanged(draft: MutableState<ClientBillingDetails>, it: String) {
    writeDraft(draft, readDraft(draft).copy(customer = readDraft(draft).customer.copy(taxId = it)))
}

private fun onCustomerAddressChanged(draft: MutableState<ClientBillingDetails>, it: ClientBillingAddress) {
    writeDraft(draft, readDraft(draft).copy(customer = readDraft(draft).customer.copy(address = it)))
}

private fun onCenterSelected(index: Int, centerIndex: MutableIntState) {
    setCenterIndex(centerIndex, index)
}

@Composable
private fun CenterLabel(label: String) {
    Text(label)
}

private fun onCenterCodeChanged(key: String, center: ClientBillingCenter, draft: MutableState<ClientBillingDetails>, it: String) {
    // Adding a pair to the map replaces the entry under key, or adds one if none exists. The code
    // is uppercased with Locale.ROOT so the result does not depend on the device locale, e.g.
    // "ab1" becomes "AB1".
    writeDraft(draft, readDraft(draft).copy(centers = readDraft(draft).centers + (key to center.copy(code = it.uppercase(Locale.ROOT)))))
}

private fun onCenterAddressFromCustomer(key: String, center: ClientBillingCenter, draft: MutableState<ClientBillingDetails>) {
    // The customer's address is copied at this moment, so later edits to the customer address do
    // not reach this center.
    writeDraft(draft, readDraft(draft).copy(centers = readDraft(draft).centers + (key to center.copy(address = readDraft(draft).customer.address))))
}

private fun onCenterAddressChanged(key: String, center: ClientBillingCenter, draft: MutableState<ClientBillingDetails>, it: ClientBillingAddress) {
    writeDraft(draft, readDraft(draft).copy(centers = readDraft(draft).centers + (key to center.copy(address = it))))
}

private fun onEmailChanged(draft: MutableState<ClientBillingDetails>, it: String) {
    writeDraft(draft, readDraft(draft).copy(email = it))
}

private fun onPhoneChanged(draft: MutableState<ClientBillingDetails>, it: String) {
    writeDraft(draft, readDraft(draft).copy(phone = it))
}

/**
 * Puts a bullet and a space before the text, e.g. "Email" becomes "• Email".
 */
private fun formatBullet(it: String): CharSequence = "• $it"
