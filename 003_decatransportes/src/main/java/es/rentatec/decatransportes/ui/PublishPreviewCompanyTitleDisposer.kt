/*
 * Effect cleanup that passes null to the title callback, clearing the preview company title.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PublishPreviewCompanyTitleDisposer(
    private val publishPreviewCompanyTitle: (String?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        publishPreviewCompanyTitle(null)
    }
}
