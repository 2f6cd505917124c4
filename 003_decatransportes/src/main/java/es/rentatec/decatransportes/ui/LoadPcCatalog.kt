/*
 * Calls the loader on the caller's dispatcher and returns its catalog unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.PcBillingCatalog

suspend fun loadPcCatalog(load: () -> PcBillingCatalog): PcBillingCatalog = load()
