package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.ClientBillingAddress

// Responsive layout of the billing address fields: a row when wide enough, otherwise a column.
@Composable
private fun ClientBillingAddressFields(
    address: ClientBillingAddress,
    editable: Boolean,
    onChange: (ClientBillingAddress) -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // maxWidth is the width the parent offers, not the screen width, so the layout follows the
        // space available; exactly 420dp counts as wide.
        val wide = maxWidth >= 420.dp
        if (wide) {
            // Weights split the row 2:1. At 420dp, the 410dp left after the 10dp gap gives about
            // 273dp to province and 137dp to country.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Callbacks are remembered per onChange and address, so they rebuild when the
                // address changes; a copy of a stale address would undo edits to the other field.
                PremiumTextField(
                    address.province,
                    remember(onChange, address) { { value: String -> onChange(address.copy(province = value)) } },
                    "Provincia",
                    Modifier.weight(2f),
                    enabled = editable
                )
                PremiumTextField(
                    address.countryCode,
                    remember(onChange, address) { { value: String -> onChange(address.copy(countryCode = value)) } },
                    "País (ESP)",
                    Modifier.weight(1f),
                    enabled = editable
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PremiumTextField(
                    address.province,
                    remember(onChange, address) { { value: String -> onChange(address.copy(province = value)) } },
                    "Provincia",
                    Modifier.fillMaxWidth(),
                    enabled = editable
                )
                PremiumTextField(
                    address.countryCode,
                    remember(onChange, address) { { value: String -> onChange(address.copy(countryCode = value)) } },
                    "País (ESP)",
                    Modifier.fillMaxWidth(),
                    enabled = editable
                )
            }
        }
    }
}
