/*
 * Wraps a selection callback and one client as a no-argument handler that selects that client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerClient

internal class QuoteClientSelectAction(
    private val onSelect: (PassengerClient) -> Unit,
    private val client: PassengerClient,
) : () -> Unit {
    override fun invoke() = onSelect(client)
}
