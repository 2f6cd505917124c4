/*
 * When its Compose effect is disposed, calls the supplied publisher with null to clear the preview
 * company title.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult

class ClearPreviewCompanyTitle(private val publishPreviewCompanyTitle: (String?) -> Unit) :
    DisposableEffectResult {
    override fun dispose() {
        publishPreviewCompanyTitle(null)
    }
}
