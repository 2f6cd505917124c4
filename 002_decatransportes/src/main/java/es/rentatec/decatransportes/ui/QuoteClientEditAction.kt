/*
 * Wraps an edit callback and one client as a no-argument handler that edits that client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerClient

internal class QuoteClientEditAction(
    private val edit: (PassengerClient) -> Unit,
    private val client: PassengerClient,
) : () -> Unit {
    override fun invoke() = edit(client)
}
