package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.api.ClientBillingAddress

// Fila postal + ciudad que se coloca en paralelo cuando hay espacio disponible.
@Composable
private fun BoxWithConstraintsScope.ClientBillingAddressFieldsContent(
    address: ClientBillingAddress,
    onChange: (ClientBillingAddress) -> Unit,
    enabled: Boolean
) {
    // En ancho amplio ponemos CP y poblacion en la misma fila.
    if (maxWidth >= 420.dp) {
        // Exactly 420dp already takes the row. The 1:2 weights split the width left after the 10dp
        // gap, so at 420dp the postal code gets about 137dp and the city about 273dp.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each edit sends a copy of the whole address with one field replaced. The field shows
            // only the address the caller passes back, so ignoring the callback freezes the text.
            PremiumTextField(
                value = address.postalCode,
                onValueChange = { onChange(address.copy(postalCode = it)) },
                label = "Código postal",
                modifier = Modifier.weight(1f),
                enabled = enabled
            )
            PremiumTextField(
                value = address.city,
                onValueChange = { onChange(address.copy(city = it)) },
                label = "Población",
                modifier = Modifier.weight(2f),
                enabled = enabled
            )
        }
    } else {
        // En pantallas estrechas los campos se apilan.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both layouts read the same address, so a resize that switches layout keeps the
            // values.
            PremiumTextField(
                value = address.postalCode,
                onValueChange = { onChange(address.copy(postalCode = it)) },
                label = "Código postal",
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            )
            PremiumTextField(
                value = address.city,
                onValueChange = { onChange(address.copy(city = it)) },
                label = "Población",
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            )
        }
    }
}
