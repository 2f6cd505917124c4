/*
 * Exit destinations, each giving the dialog its own title and confirm text.
 */
package es.rentatec.decatransportes.ui

enum class DecaFormExitTarget {
    FORM,
    SESSION,
    APPLICATION
}
