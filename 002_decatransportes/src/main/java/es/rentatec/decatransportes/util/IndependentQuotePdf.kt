package es.rentatec.decatransportes.util

import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.json.JSONObject

/**
 * The PDF of an independent quote: one A4 page painted with the layout of its own writer
 * (SinglePageQuote), saved as Presupuesto-Pn.pdf in the folder. A quote that does not fit is
 * refused with the writer's message and no file is written.
 */
object IndependentQuotePdf {
    fun create(quote: JSONObject, companyName: String, companyTaxId: String, logo: ByteArray?, folder: File): File {
        val number = independentQuoteNumber(quote)
        val reference = if (number > 0L) "P$number" else "P${quote.getLong("id")}"
        PDDocument().use { document ->
            val image = logo?.let {
                runCatching { PDImageXObject.createFromByteArray(document, it, "company-quote-logo") }
                    .getOrElse { error -> throw IllegalArgumentException("No se pudo leer el logotipo de la empresa. Usa una imagen PNG o JPEG.", error) }
            }
            val layout = SinglePageQuote(quote, companyName, companyTaxId, PDType1Font.HELVETICA, PDType1Font.HELVETICA_BOLD, image).fit()
            val page = PDPage(PDRectangle.A4)
            document.addPage(page)
            PDPageContentStream(document, page).use { layout.paint(it) }
            val target = PassengerPdfDocuments.quoteTarget(folder, "Presupuesto-$reference.pdf")
            PassengerPdfDocuments.saveQuote(document, target)
            return target
        }
    }
}
