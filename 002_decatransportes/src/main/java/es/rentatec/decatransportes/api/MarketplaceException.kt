/*
 * Error with a message and a flag saying whether a change may have happened.
 */
package es.rentatec.decatransportes.api

internal class MarketplaceException(
    override val message: String,
    val mutationUncertain: Boolean = false
) : Exception(message)
