/*
 * Declares three link states: LINKED, UNLINKED and a separate UNKNOWN value.
 */
package es.rentatec.decatransportes.ui

enum class RevisionServiceLink {
    LINKED,
    UNLINKED,
    UNKNOWN,
}
