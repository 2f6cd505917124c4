/*
 * Performs a card scan by delegating to TachographCardReader.scan(); the CoroutineScope receiver
 * goes unused.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.ReaderScan
import es.rentatec.decatransportes.tachograph.TachographCardReader
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.scanTachographCard(): ReaderScan {
    return TachographCardReader.scan()
}
