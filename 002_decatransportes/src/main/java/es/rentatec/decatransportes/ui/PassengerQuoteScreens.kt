/*
 * Shows a dialog that collects the settings for a passenger transport quote PDF and passes them to
 * `onExport` as a `PassengerQuoteOptions`. The itinerary is built from the service and its related
 * services. The form fields live in state that resets when the service id changes. On every
 * recomposition the dates, the tax rate and the prices are checked again. Only when that check
 * passes does `passengerQuoteAmounts` compute base, tax and total for the preview card, and only
 * then is the confirm button enabled. While `busy` is true, every input, the confirm action and
 * dismissal are blocked.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.PassengerQuoteOptions
import es.rentatec.decatransportes.util.passengerQuoteAmounts
import es.rentatec.decatransportes.util.passengerQuoteItinerary
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun PassengerQuoteExportDialog(
    service: PassengerService,
    services: List<PassengerService>,
    company: CompanyAccess,
    billingProfile: PassengerBillingProfile,
    busy: Boolean = false,
    error: String? = null,
    billingProfileAvailable: Boolean = true,
    onDismiss: () -> Unit,
    onExport: (PassengerQuoteOptions) -> Unit
) {
    // Keyed on both `service` and `services`, so the itinerary is rebuilt only when one of them
    // changes. The sum on the next line is recomputed on every recomposition, and a NaN or
    // infinite sale price carries into it.
    val itinerary = remember(service, services) { passengerQuoteItinerary(service, services) }
    val inputTotal = itinerary.sumOf { it.salePrice }
    // Every field below is keyed on `service.id`. Opening the dialog for another service resets
    // all edits, while recompositions for the same id keep them. The default quote date is today
    // in ISO form, which is the format `day` parses.
    var quoteDate by remember(service.id) { mutableStateOf(LocalDate.now().toString()) }
    var validUntil by remember(service.id) { mutableStateOf("") }
    var vatEnabled by remember(service.id) { mutableStateOf(false) }
    // Defaults for the rate and payment terms come from the billing profile only when it is
    // available. Otherwise they start blank, so enabling tax forces the user to type a rate.
    var vatRate by remember(service.id) { mutableStateOf(if (billingProfileAvailable) billingProfile.defaultTaxRate.toString() else "") }
    var taxIncluded by remember(service.id) { mutableStateOf(false) }
    var paymentTerms by remember(service.id) { mutableStateOf(if (billingProfileAvailable) billingProfile.defaultPaymentTerms else "") }
    var included by remember(service.id) { mutableStateOf("") }
    var excluded by remember(service.id) { mutableStateOf("") }
    var notes by remember(service.id) { mutableStateOf("") }

    // ISO date text, or null when it cannot be parsed
    fun day(text: String): LocalDate? =
        runCatching { LocalDate.parse(text.trim()) }.getOrNull()

    // Formats with the Spanish currency format, which uses a decimal comma and the euro sign.
    fun euros(amount: Double): String =
        NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-ES")).format(amount)

    val parsedQuoteDate = day(quoteDate)
    val parsedValidUntil = day(validUntil)
    // Accepts a decimal comma, so "21,5" becomes 21.5. A value such as "150", or text like "NaN"
    // that parses to a non-finite number, gives null.
    val parsedRate = vatRate.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..100.0 }
    // The quote date must parse. The validity date may be left blank; if it is filled in, it must
    // parse and fall on or after the quote date, and the same day is accepted.
    val datesValid = parsedQuoteDate != null && (validUntil.isBlank() || parsedValidUntil != null && !parsedValidUntil.isBefore(parsedQuoteDate))
    // A rate is required only when tax is enabled. A blank company legal name also makes the form
    // invalid, but the dialog shows no message for it; the confirm button simply stays disabled.
    val valid = datesValid && (!vatEnabled || parsedRate != null) && inputTotal.isFinite() && inputTotal >= 0.0 &&
        company.legalName.isNotBlank() && itinerary.all { it.salePrice.isFinite() && it.salePrice >= 0.0 }
    // When tax is off, the rate is dropped even if the field holds a valid number, so the exported
    // options never carry an unused rate.
    val rate = if (vatEnabled) parsedRate else null
    // Rebuilt on every recomposition from the trimmed text fields. The quote and validity dates
    // are passed as text rather than as parsed dates.
    val options = PassengerQuoteOptions(
        quoteDate.trim(),
        validUntil.trim(),
        rate,
        taxIncluded,
        paymentTerms.trim(),
        included.trim(),
        excluded.trim(),
        notes.trim()
    )
    // Amounts exist only for a valid form. When they are missing, the preview falls back to the
    // raw itinerary sum, with subtotal and tax set to zero and the total equal to that sum.
    val amounts = if (valid) passengerQuoteAmounts(itinerary.map { it.salePrice }, options) else null
    val displayAmount = amounts?.amount?.toDouble() ?: inputTotal
    val subtotal = amounts?.base?.toDouble() ?: 0.0
    val vat = amounts?.tax?.toDouble() ?: 0.0
    val total = amounts?.total?.toDouble() ?: displayAmount
    // Duplicate dates are removed, but the list keeps itinerary order. First and last therefore
    // mean the first and last legs, not the earliest and latest dates.
    val activeDates = itinerary.map { it.date }.distinct()
    val dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    // A date that parses is shown as dd/MM/yyyy; any other date text is shown unchanged.
    val firstVisible = day(activeDates.first())?.format(dateFormatter) ?: activeDates.first()
    val lastVisible = day(activeDates.last())?.format(dateFormatter) ?: activeDates.last()

    // Confirm is guarded twice: by `confirmEnabled` and again inside `onConfirm`. Dismissal is
    // ignored while `busy`, so the dialog cannot close during an export.
    PremiumFormDialog(
        title = "Preparar presupuesto PDF",
        subtitle = "${company.legalName} · ${service.tripName.ifBlank { service.reference }.ifBlank { "Servicio de transporte" }}",
        kicker = "Oferta al cliente",
        confirmLabel = if (busy) "Creando PDF…" else "Crear PDF",
        confirmEnabled = valid && !busy,
        onConfirm = { if (valid && !busy) onExport(options) },
        onDismiss = { if (!busy) onDismiss() },
        helper = "Revisa precio, impuestos y condiciones. Se creará un PDF en Descargas con el logo de la empresa para que lo revises y lo adjuntes al cliente. No se envía automáticamente ni se modifica ningún DeCA."
    ) {
        // Warns that no billing defaults were applied. This matches the blank rate and
        // payment-terms defaults set above.
        if (!billingProfileAvailable) {
            GuidanceCard(
                title = "Datos de facturación no cargados",
                message = "Puedes preparar el presupuesto con los datos conocidos de la empresa. La dirección y el contacto fiscal no están disponibles en esta revisión: compruébalos antes de compartir el PDF. Indica aquí las condiciones de pago y, si procede, los impuestos; no se aplicarán valores predeterminados.",
                tone = "warning",
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(10.dp))
        }
        // Shows the export error passed in by the caller; a null or blank error hides the card.
        if (!error.isNullOrBlank()) {
            GuidanceCard(
                title = "No se pudo crear el PDF",
                message = error,
                tone = "warning",
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(10.dp))
        }
        // The date range collapses to a single date when the first and last legs share one. The
        // passenger figure is the largest leg, not a sum, and the route runs from the first leg's
        // origin to the last leg's destination.
        GuidanceCard(
            title = service.clientName.ifBlank { "Cliente pendiente" },
            message = "$firstVisible${if (firstVisible != lastVisible) " – $lastVisible" else ""} · ${activeDates.size} ${if (activeDates.size == 1) "jornada" else "jornadas"} · ${itinerary.maxOf { it.passengers }} viajeros\n${itinerary.first().origin} → ${itinerary.last().destination}",
            tone = "info",
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            QuoteDateField(
                "Fecha del presupuesto *",
                quoteDate,
                { quoteDate = it },
                !busy,
                Modifier.weight(1f)
            )
            QuoteDateField(
                "Válido hasta",
                validUntil,
                { validUntil = it },
                !busy,
                Modifier.weight(1f)
            )
        }
        // Driven only by `datesValid`, so it covers both an unparseable quote date and a validity
        // date that is invalid or earlier than the quote date.
        if (!datesValid) {
            Text("Selecciona una fecha de presupuesto válida y una vigencia igual o posterior, o deja la vigencia vacía.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text("PRECIO E IMPUESTOS", color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        // Shows the amount computed by `passengerQuoteAmounts` when the form is valid, and the
        // plain sum of sale prices otherwise.
        Text("Importe registrado para todo el viaje: ${euros(displayAmount)}", color = textMuted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = vatEnabled,
                onCheckedChange = { vatEnabled = it },
                enabled = !busy,
                modifier = Modifier.semantics { contentDescription = "Concretar impuestos en el presupuesto" }
            )
            Text("Concretar impuestos en el presupuesto", color = brandNavy, fontSize = 12.sp)
        }
        // The rate field and the included-tax option appear only when tax is enabled.
        // `taxIncluded` keeps its value while they are hidden and is still passed in the options.
        if (vatEnabled) {
            PremiumTextField(
                vatRate,
                { vatRate = it },
                "Impuesto (%) *",
                Modifier.fillMaxWidth(),
                "0 a 100",
                enabled = !busy
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = taxIncluded,
                    onCheckedChange = { taxIncluded = it },
                    enabled = !busy,
                    modifier = Modifier.semantics { contentDescription = "El importe registrado ya incluye impuestos" }
                )
                Text("El importe registrado ya incluye impuestos", color = brandNavy, fontSize = 12.sp)
            }
            // Stays visible while the rate is blank, unparseable, non-finite or outside 0 to 100.
            // In any of those cases the form is invalid.
            if (parsedRate == null) {
                Text("Introduce un porcentaje entre 0 y 100.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
        }
        // With no rate, or while the form is invalid, the card shows the recorded amount as a
        // pending offer. With a rate on a valid form, it shows the computed base, tax and total.
        GuidanceCard(
            title = if (rate == null || amounts == null) "Importe de la oferta: ${euros(displayAmount)}" else "Total del presupuesto: ${euros(total)}",
            message = if (rate == null || amounts == null) {
                "El PDF indicará expresamente «Impuestos pendientes de concretar». No se considera un total final con impuestos incluidos."
            } else {
                "Base ${euros(subtotal)} + impuesto ${euros(vat)} (${NumberFormat.getNumberInstance(Locale.forLanguageTag("es-ES")).format(rate)} %). ${if (taxIncluded) "Los impuestos están incluidos en el importe registrado." else "Los impuestos se añaden al importe registrado."}"
            },
            tone = if (rate == null || amounts == null) "warning" else "success",
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        Text("CONDICIONES PARA EL CLIENTE", color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        Text("Estos campos aparecen en el PDF. Las instrucciones internas del conductor y los costes de la empresa no se publican.", color = textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // The included, excluded, payment-terms and notes fields are free text. They are trimmed
        // into the options and never affect validity.
        PremiumTextField(included, { included = it }, "Incluye", Modifier.fillMaxWidth(), "Transporte, excursiones, peajes…", singleLine = false, minLines = 2, enabled = !busy)
        Spacer(Modifier.height(8.dp))
        PremiumTextField(excluded, { excluded = it }, "No incluye", Modifier.fillMaxWidth(), "Entradas, comidas, servicios no indicados…", singleLine = false, minLines = 2, enabled = !busy)
        Spacer(Modifier.height(8.dp))
        PremiumTextField(paymentTerms, { paymentTerms = it }, "Condiciones de pago", Modifier.fillMaxWidth(), "Reserva, plazos, forma de pago…", singleLine = false, minLines = 2, enabled = !busy)
        Spacer(Modifier.height(8.dp))
        PremiumTextField(notes, { notes = it }, "Otras condiciones de la oferta", Modifier.fillMaxWidth(), "Validez, cambios de recorrido, cancelación…", singleLine = false, minLines = 3, enabled = !busy)
        // Covers only the summed total. A single negative leg that leaves the sum non-negative
        // still invalidates the form without this message.
        if (!inputTotal.isFinite() || inputTotal < 0.0) {
            Text("Revisa el precio del viaje antes de exportar.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}
