package es.rentatec.decatransportes.ui

// Default per-item lambda for the agenda list: always yields null.
object HubAgendaNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type lets this fill any nullable-result slot.
     */
    override fun invoke(it: Any?) = null
}
