/*
 * Acts as a suspend function object that hands a route, its occurrence list, company data, usual
 * driver and month to SchoolRoutePdf.write.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.SchoolOccurrence
import es.rentatec.decatransportes.model.SchoolRoute
import es.rentatec.decatransportes.util.SchoolRoutePdf
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope

/** Writes the monthly PDF of a route to the target file. */
internal class SchoolRoutePdfExport(
    private val target: File,
    private val companyId: Long,
    private val companyName: String,
    private val snapshot: Pair<SchoolRoute, List<SchoolOccurrence>>,
    private val usualDriver: String,
    private val exportMonth: YearMonth
) : suspend (CoroutineScope) -> File {
    /**
     * The snapshot pair is split so that the route goes before the driver and month and the
     * occurrences go last. The file returned is whatever write returns, not necessarily target.
     */
    override suspend fun invoke(scope: CoroutineScope): File {
        return SchoolRoutePdf.write(
            target,
            companyId,
            companyName,
            snapshot.first,
            usualDriver,
            exportMonth,
            snapshot.second
        )
    }
}
