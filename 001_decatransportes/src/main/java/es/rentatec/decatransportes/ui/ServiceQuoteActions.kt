package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal
import es.rentatec.decatransportes.util.PassengerQuoteOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The service menu's «Presupuesto PDF» and «Facturar» of the Viajeros services screen, over the
 * workspace's services context: the quote preview that [openLinkedQuote] prepares (or the linked
 * independent quote it opens), its export through [quoteExportWithLogo], and the accepted quote's
 * invoice draft that [PrepareAcceptedQuoteInvoiceOperation] loads.
 */
internal class ServiceQuoteActions(
    private val ctx: ServicesContext,
    private val session: SessionPayload,
    private val companyId: MutableState<Long>,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val screen: MutableState<String>,
) {
    val company get() = ctx.company
    val quotePreview = mutableStateOf<PassengerService?>(null)
    val quoteServicesPreview = mutableStateOf<List<PassengerService>>(emptyList())
    val quoteProfilePreview = mutableStateOf(PassengerBillingProfile())
    val quoteProfileReadyPreview = mutableStateOf(false)
    val quoteCustomerPreview = mutableStateOf<PassengerClient?>(null)
    val quoteExportError = mutableStateOf<String?>(null)
    val quoteExportBusy = mutableStateOf(false)
    private val quoteExportJob = mutableStateOf<Job?>(null)
    private val quoteDelivery = mutableStateOf<QuoteDeliveryPreview?>(null)
    /** The linked quote that the «independent_quotes» screen opens. */
    val independentQuoteToOpen = mutableStateOf<JSONObject?>(null)
    private val billingProfile = mutableStateOf(PassengerBillingProfile())
    private val billingReadyCompanyId = mutableLongStateOf(0L)
    private val billingWorkspaceApiVersion = mutableIntStateOf(0)
    private val invoicePending = mutableStateOf<InvoiceJournalEntry?>(null)
    private val acceptedQuoteInvoice = mutableStateOf<AcceptedQuoteInvoiceDraft?>(null)
    private val invoiceComposerOpen = mutableStateOf(false)

    // The company's billing profile; a failed load leaves it not ready for this company, and the
    // quote dialog then warns that the fiscal data is missing.
    private suspend fun loadBilling() {
        try {
            val data = withContext(Dispatchers.IO) { ctx.api.invoiceData(ctx.token, company.companyId) }
            billingProfile.value = data.profile
            billingWorkspaceApiVersion.intValue = data.billingWorkspaceApiVersion
            billingReadyCompanyId.longValue = company.companyId
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            billingReadyCompanyId.longValue = 0L
        }
    }

    /** «Presupuesto PDF»: vehicle tasks open their own screen; a request while busy is dropped. */
    fun quote(service: PassengerService) {
        if (service.isVehicleTask) return ctx.openScreen("vehicle_tasks")
        if (ctx.busy.value || quoteExportBusy.value) return
        val identity = Triple(companyId.value, session.account.id, ctx.token)
        ctx.busy.value = true
        ctx.scope.launch {
            loadBilling()
            openLinkedQuote(
                service, identity, company, ctx.api, { currentQuoteIdentity.value }, { ctx.opsData.value },
                billingProfile, billingReadyCompanyId,
                setBusy = { ctx.busy.value = it },
                setQuoteExportError = { quoteExportError.value = it },
                setQuoteServicesPreview = { quoteServicesPreview.value = it },
                setQuoteProfilePreview = { quoteProfilePreview.value = it },
                setQuoteProfileReadyPreview = { quoteProfileReadyPreview.value = it },
                setQuoteCustomerPreview = { quoteCustomerPreview.value = it },
                setQuotePreview = { quotePreview.value = it },
                setIndependentQuoteToOpen = { independentQuoteToOpen.value = it },
                setScreen = { screen.value = it },
                showMessage = ctx::show,
            )
        }
    }

    /** «Crear PDF» of the quote dialog, through the workspace's [exportQuote]. */
    fun export(service: PassengerService, options: PassengerQuoteOptions) = exportQuote(
        company, ctx.token, session, ctx.scope, quoteExportBusy, quoteExportJob, currentQuoteIdentity, quoteServicesPreview,
        quoteProfilePreview, quoteCustomerPreview, quoteExportError, ctx.api, quotePreview, quoteDelivery, ctx.message, ctx.error,
        service, options,
    )

    /**
     * «Facturar»: the invoice draft of the accepted quote linked to the service becomes the local
     * draft that Facturación · «Nueva factura» recovers. Null when the service has no accepted
     * quote; a pending invoice or unloaded billing is reported by the thrown message.
     */
    suspend fun invoice(service: PassengerService): PassengerService? {
        loadBilling()
        invoicePending.value = withContext(Dispatchers.IO) { InvoiceRequestJournal().load(session.account.id, company.companyId) }
        val opened = PrepareAcceptedQuoteInvoiceOperation(
            session, ctx.token, companyId, ctx.api, currentQuoteIdentity, billingWorkspaceApiVersion, invoicePending,
            acceptedQuoteInvoice, invoiceComposerOpen, screen, { ctx.opsData.value.services },
        )(service)
        val draft = acceptedQuoteInvoice.value
        if (!opened || draft == null) {
            ctx.show("Este servicio no tiene un presupuesto aceptado. Prepara su factura desde Facturación · Nueva factura.")
            return null
        }
        val address = ctx.opsData.value.clients.firstOrNull { it.taxId.isNotBlank() && it.taxId.equals(draft.customerTaxId, true) }?.address.orEmpty()
        withContext(Dispatchers.IO) { storeAcceptedQuoteInvoiceDraft(ctx.api, ctx.token, session.account.id, company, draft, address) }
        ctx.show("Borrador de factura preparado: ábrelo en Facturación · Nueva factura.")
        return service
    }
}

/** The quote dialog of the services screen, shown while a preview is prepared. */
@Composable
internal fun ServiceQuoteExportDialog(actions: ServiceQuoteActions) {
    actions.quotePreview.value?.let { service ->
        PassengerQuoteExportDialog(
            service, actions.quoteServicesPreview.value, actions.company, actions.quoteProfilePreview.value,
            busy = actions.quoteExportBusy.value,
            error = actions.quoteExportError.value,
            billingProfileAvailable = actions.quoteProfileReadyPreview.value,
            onDismiss = { actions.quotePreview.value = null },
        ) { options -> actions.export(service, options) }
    }
}
