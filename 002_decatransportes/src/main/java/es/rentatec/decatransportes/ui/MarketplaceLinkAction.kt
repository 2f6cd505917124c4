/*
 * Calls openMarketplaceLink with the stored link on the IO dispatcher, suspending the caller until
 * it finishes.
 */
package es.rentatec.decatransportes.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MarketplaceLinkAction(private val link: String) {
  suspend fun run() {
    withContext(Dispatchers.IO) { openMarketplaceLink(link) }
  }
}
