/*
 * Fixed set of billing screens, each carrying the Spanish texts the interface shows for it: a
 * short label, a one-line description and a longer help paragraph.
 */
package es.rentatec.decatransportes.ui

internal enum class BillingSection(
    val label: String,
    val description: String,
    val help: String,
) {
    /**
     * Declaration order sets each ordinal and the order of entries, so reordering these constants
     * changes any code that iterates them or stores ordinals.
     */
    INVOICES(
        label = "Facturas y cobros",
        description = "Crea tus facturas y controla lo que queda por cobrar.",
        help = "Crea una factura con o sin servicios. El borrador no consume número. Al emitir, se asigna su número; después puedes abrir el PDF y registrar cobros. Para corregir importes, utiliza Rectificar importe en el menú de la factura.",
    ),
    /**
     * The help text says that sending to the tax agency is handled by the server and that payment
     * is handled separately.
     */
    VERIFACTU(
        label = "VERI*FACTU",
        description = "Certificado de tu empresa y comunicación con Hacienda.",
        help = "Activa VERI*FACTU con el certificado autorizado de tu empresa. Al emitir se prepara el registro y el servidor gestiona su envío automático. Abre «Consultar envío» para ver si está pendiente, enviado o qué respondió la AEAT. El cobro se gestiona por separado.",
    ),
    /**
     * The help text stresses that saving or signing does not submit the invoice.
     */
    FACTURAE(
        label = "Facturae",
        description = "Prepara el archivo electrónico de una factura ya emitida.",
        help = "Completa los datos electrónicos y, si corresponde, los códigos DIR3 al emitir. En «Preparar Facturae» puedes firmar el archivo con el certificado autorizado de tu empresa y enviarlo directamente a FACe cuando esté disponible. Guardar o firmar no presenta la factura; revisa el resultado del envío y conserva el justificante.",
    ),
    /**
     * The help text limits this flow to euro invoices with one VAT rate each.
     */
    SETTINGS(
        label = "Configuración",
        description = "Datos de tu empresa, numeración y condiciones de pago.",
        help = "Si vienes de otro programa, indica el siguiente número antes de emitir la primera factura. No vuelvas a emitir las facturas anteriores. Este flujo admite facturas en euros con un tipo de IVA por factura y rectificaciones por diferencias. Exenciones, varios tipos de IVA y regímenes especiales necesitan un tratamiento específico. No presenta declaraciones tributarias ni sustituye la contabilidad.",
    )
}
