package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.TruckDocument

/**
 * Binds one document to the repeat callback as a no-argument action.
 */
private class RepeatAction(
    private val onRepeat: (TruckDocument) -> Unit,
    private val document: TruckDocument
) : () -> Unit {
    override fun invoke() = onRepeat(document)
}
