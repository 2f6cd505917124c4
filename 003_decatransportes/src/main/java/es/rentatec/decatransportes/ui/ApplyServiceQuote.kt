package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.normalizeInvoiceLines
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException
import org.json.JSONObject

private suspend fun applyServiceQuote(
    loadServiceQuote: (suspend (PassengerService) -> AcceptedQuoteInvoiceDraft?)?,
    service: PassengerService,
    identity: Pair<Long, Long>,
    clients: List<PassengerClient>,
    latestIdentity: State<Pair<Long, Long>>,
    lines: MutableState<List<InvoiceLine>>,
    services: List<PassengerService>,
    linkedIds: MutableState<List<Long>>,
    acceptedSources: MutableState<Map<Long, AcceptedQuoteInvoiceDraft>>,
    data: JSONObject,
    profile: PassengerBillingProfile,
    raw: MutableState<String>,
    verifiedSourceIds: MutableState<Set<Long>>,
    clientMenu: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    notice: MutableState<String>,
    localBusy: MutableState<Boolean>,
) {
    try {
        val quote = loadServiceQuote?.invoke(service)
        // The quote load suspends, so the active company may have changed meanwhile. Abort before
        // touching any state; the catch below shows the message.
        if (identity != latestIdentity.value) error("La empresa activa cambió.")
        val currentLines = lines.value
        // The line counts as blank only if its price parses to zero. An unparseable price falls
        // back to 1, so that line is kept.
        val blank = currentLines.size == 1 &&
            currentLines.first().description.isBlank() &&
            (currentLines.first().unitPrice.toBigDecimalOrNull()?.signum() ?: 1) == 0
        // Every service in the quote must still be listed. When the quote has a trip group
        // (non-zero), each service must also belong to that group.
        if (quote != null &&
            quote.linkedServiceIds.any { id ->
                services.none {
                    it.id == id &&
                        (quote.tripGroupId == 0L || it.tripGroupId == quote.tripGroupId)
                }
            }
        ) {
            throw IllegalArgumentException("Las jornadas del circuito cambiaron. Actualiza Servicios antes de preparar su factura.")
        }
        // If a linked service already came from this same quote, add no lines, so the quote is not
        // billed twice.
        val alreadyInvoiced = quote != null && linkedIds.value.any { id ->
            acceptedSources.value[id]?.quoteId == quote.quoteId
        }
        // Without a quote, build one line at the sale price with 4 decimals, e.g. 120.5 becomes
        // "120.5000".
        val quotedLines = if (alreadyInvoiced) emptyList() else quote?.lines ?: listOf(
            InvoiceLine(
                description = "${service.reference} · ${service.date} · ${service.origin} → ${service.destination}",
                unitPrice = BigDecimal.valueOf(service.salePrice)
                    .setScale(4, RoundingMode.HALF_UP)
                    .toPlainString(),
                taxRate = currentLines.first().taxRate,
            ),
        )
        val newLines = if (blank) quotedLines else currentLines + quotedLines
        // This runs before any state is written, so a throw here leaves the form unchanged.
        normalizeInvoiceLines(newLines)
        // Fill customer fields only while no tax id is set, so a chosen customer is kept.
        if (value(data, "customer_tax_id").isBlank()) {
            clients.firstOrNull { it.id == service.clientId }?.let {
                chooseClient(
                    profile,
                    raw,
                    linkedIds,
                    acceptedSources,
                    verifiedSourceIds,
                    clientMenu,
                    errorMessage,
                    it,
                )
            }
            update(raw, notice, errorMessage, "customer_name", quote?.customerName ?: service.clientName)
            update(raw, notice, errorMessage, "customer_tax_id", quote?.customerTaxId ?: service.clientTaxId)
            update(raw, notice, errorMessage, "customer_id", service.clientId)
            if (quote != null) {
                update(raw, notice, errorMessage, "customer_email", quote.customerEmail)
                update(raw, notice, errorMessage, "customer_phone", quote.customerPhone)
            }
        }
        if (value(data, "operation_date").isBlank()) {
            update(raw, notice, errorMessage, "operation_date", quote?.serviceDate ?: service.date)
        }
        val sourceIds = quote?.linkedServiceIds ?: listOf(service.id)
        linkedIds.value = (linkedIds.value + sourceIds).distinct().sorted()
        lines.value = newLines
        if (quote != null) {
            acceptedSources.value = acceptedSources.value +
                quote.linkedServiceIds.associateWith { quote }
        }
        verifiedSourceIds.value = verifiedSourceIds.value + sourceIds
        if (quote != null) {
            notice.value = if (quote.tripGroupId > 0L) {
                "Circuito completo vinculado: ${quote.linkedServiceIds.size} jornadas y un único importe de ${quote.total} € del presupuesto aceptado."
            } else {
                "Servicio añadido con los conceptos e impuestos exactos del presupuesto aceptado."
            }
        }
    } catch (error: CancellationException) {
        // Rethrow so coroutine cancellation is not reported as an error.
        throw error
    } catch (error: Exception) {
        errorMessage.value =
            error.message ?: "No se pudo comprobar el presupuesto del servicio."
    } finally {
        // Cleared on success, failure and cancellation alike.
        localBusy.value = false
    }
}
