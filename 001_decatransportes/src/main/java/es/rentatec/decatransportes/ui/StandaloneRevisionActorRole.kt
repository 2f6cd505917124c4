/*
 * Two roles a standalone revision actor can hold: owner or driver.
 */
package es.rentatec.decatransportes.ui

enum class StandaloneRevisionActorRole {
    OWNER,
    DRIVER,
}
