package es.rentatec.decatransportes.ui

// Workspace sub-sections of the tachograph panel.
enum class TachographWorkspaceSection(val label: String) {
    /**
     * Declaration order sets the entries order, so reordering changes any list built from it.
     */
    ARCHIVE("Descargas y archivo"),
    REVIEW("Revisión de actividad"),
    GUIDE("Guía paso a paso")
}
