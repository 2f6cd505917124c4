/*
 * Function object that passes text to saveFiscalReadinessText and returns its Boolean.
 */
package es.rentatec.decatransportes.ui

private object SaveFiscalReadinessTextRef : (String) -> Boolean {
    override fun invoke(text: String): Boolean =
        saveFiscalReadinessText(text)
}
