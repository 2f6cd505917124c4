/*
 * Lists PC/SC smart-card readers and downloads a tachograph card through one of them, turning
 * failures into Spanish user messages. A single shared lock keeps scan and download from running
 * together: scan gives up at once when the lock is busy, while download waits up to two seconds. A
 * download checks the reader and card, takes an exclusive session, runs the protocol and parses
 * its raw output. It then honours cancellation and passes the result to the caller's persist
 * callback before returning it.
 */
package es.rentatec.decatransportes.tachograph

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import javax.smartcardio.TerminalFactory

object TachographCardReader {
    /**
     * Shared by both entry points, so only one of them talks to the readers at a time.
     */
    private val lock = ReentrantLock()

    private fun factory(): TerminalFactory = TerminalFactory.getInstance("PC/SC", null)

    fun scan(): ReaderScan {
        // A busy lock yields an empty list with a message rather than blocking the caller.
        if (!lock.tryLock()) return ReaderScan(emptyList(), "Lectura en curso; no se interroga otro lector.")
        return try {
            val readers = factory().terminals().list().map { terminal ->
                try {
                    ReaderDevice(terminal.name, terminal.isCardPresent)
                } catch (_: Exception) {
                    // A terminal that throws on its card-presence query is still listed, marked as
                    // having no card and carrying a hint.
                    ReaderDevice(terminal.name, false,
                        "No se puede consultar este lector. Revisa el controlador o cierra su otra aplicación.")
                }
            }
            ReaderScan(readers)
        } catch (_: Exception) {
            ReaderScan(
                emptyList(),
                "No se detecta un lector de tarjetas PC/SC. Una llave de descarga USB, como algunos equipos VDO, " +
                    "puede aparecer como unidad de archivos sin ser un lector PC/SC. Usa «Importar desde llave USB o archivo». " +
                    "Para un lector de tarjetas, revisa su controlador y el servicio Tarjeta inteligente de Windows.",
            )
        } finally { lock.unlock() }
    }

    fun download(
        readerName: String,
        cancel: AtomicBoolean,
        progress: (ReadProgress) -> Unit,
        persist: (CardReadResult) -> Unit,
    ): CardReadResult {
        // Waits at most two seconds for a scan or another download to finish before refusing.
        if (!lock.tryLock(2, TimeUnit.SECONDS)) throw TachoReaderException("El lector está ocupado. Espera un momento antes de iniciar otra lectura.")
        try {
            val terminal = factory().terminals().list().firstOrNull { it.name == readerName }
                ?: throw TachoReaderException("El lector ya no está conectado. Conéctalo y vuelve a intentarlo.")
            if (!terminal.isCardPresent) {
                throw TachoReaderException("Introduce la tarjeta de conductor con el chip en la posición indicada por el lector.")
            }
            val card = terminal.connect("*")
            var exclusive = false
            try {
                card.beginExclusive()
                exclusive = true
                val raw = TachographCardProtocol({ command -> card.basicChannel.transmit(command) }, cancel, progress).download()
                val parsed = TachographData.read(raw)
                // Checked after parsing, so a cancelled read never reaches persist or the caller
                // as a result.
                if (cancel.get()) throw CancellationException("Lectura cancelada; no se ha guardado una descarga parcial.")
                val result = CardReadResult(raw, parsed)
                progress(ReadProgress("Guardando el original en este ordenador", 1, 1))
                // An IOException from persist becomes a reader error, so the caller never gets a
                // result whose local copy was not confirmed.
                try { persist(result) }
                catch (e: IOException) {
                    throw TachoReaderException(
                        "Se leyó la tarjeta, pero no se pudo confirmar el archivo local: ${e.message}. " +
                            "No se da la copia por guardada.",
                    )
                }
                return result
            } finally {
                // Release errors are ignored so they don't hide the read outcome.
                if (exclusive) runCatching { card.endExclusive() }
                runCatching { card.disconnect(false) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: TachoReaderException) {
            throw e
        } catch (e: TachoFormatException) {
            throw e
        } catch (e: Exception) {
            throw TachoReaderException(
                "No se pudo completar la lectura. No retires la tarjeta mientras se lee; " +
                    "cierra otras aplicaciones del lector y vuelve a intentar. Si persiste, " +
                    "usa el original exportado por el fabricante.",
            )
        } finally {
            // Runs after the card is released, so a following scan or download can start.
            lock.unlock()
        }
    }
}
