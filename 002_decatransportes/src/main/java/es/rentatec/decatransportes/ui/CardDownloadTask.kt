/*
 * Runs one card read through TachographCardReader.download, pushes each progress update into a
 * shared state flow and archives the bytes read. The caller owns the cancel flag, the progress
 * flow and the saved reference, so it can stop the read, watch progress and collect the archive
 * result after execute returns. Saving happens only inside the persist callback. If the cancel
 * flag is set at that point, the callback throws instead of saving.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.ArchiveResult
import es.rentatec.decatransportes.tachograph.CardReadResult
import es.rentatec.decatransportes.tachograph.ReadProgress
import es.rentatec.decatransportes.tachograph.TachographArchive
import es.rentatec.decatransportes.tachograph.TachographCardReader
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow

internal class CardDownloadTask(
    private val name: String?,
    private val cancel: AtomicBoolean,
    private val progressFlow: MutableStateFlow<ReadProgress>,
    private val saved: Ref.ObjectRef<ArchiveResult?>,
    private val archive: TachographArchive,
) {
    suspend fun execute(): CardReadResult {
        // A null reader name is passed as an empty string, and the archived file is named from the
        // current epoch second plus .ddd.
        return TachographCardReader.download(
            readerName = name.orEmpty(),
            cancel = cancel,
            progress = { progress -> progressFlow.value = progress },
            persist = { result ->
                // Si el usuario ha cancelado no se guarda nada; si no, se archiva la copia leída.
                if (cancel.get()) throw CancellationException("Lectura cancelada")
                saved.element = archive.save(
                    bytes = result.bytes,
                    sourceName = "tarjeta-${Instant.now().epochSecond}.ddd",
                    source = "Lector PC/SC · copia de consulta, sin actualizar fecha de descarga de la tarjeta",
                    overview = result.overview,
                )
            },
        )
    }
}
