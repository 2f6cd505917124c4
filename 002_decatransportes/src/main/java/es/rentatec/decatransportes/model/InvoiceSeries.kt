package es.rentatec.decatransportes.model

/** Serie de facturación. */
data class InvoiceSeries(
    val series: String,
    val seriesKind: String = "ordinary",
    val nextNumber: Long = 1,
)
