package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoComplianceReport
import es.rentatec.decatransportes.tachograph.TachographArchive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// Runs the compliance review on a background dispatcher whenever the archive, the
// original hashes, the policy or the retry counter change, and feeds the panel.
@Composable
fun TachographComplianceScreen(
    archive: TachographArchive,
    originals: List<TachoArchiveItem>,
    cache: TachographReviewCache,
    modifier: Modifier = Modifier,
    onOpenArchive: () -> Unit
) {
    var policy by remember { mutableStateOf(cache.report?.options?.policy ?: TachoCompliancePolicy.UNKNOWN) }
    // Only used as an effect key: bumping it reruns the review with unchanged inputs.
    var retry by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf<TachoComplianceReport?>(null) }
    var errors by remember { mutableStateOf<List<String>>(emptyList()) }
    // Sorted so the same items in another order give an equal key and do not restart the review.
    val hashes = remember(originals) { originals.map { it.hash }.sorted() }
    LaunchedEffect(archive, hashes, policy, retry) {
        loading = true
        // Cleared first so the panel never shows a previous policy's report or errors while the
        // new review runs.
        report = null
        errors = emptyList()
        try {
            val result = withContext(Dispatchers.IO) { tachographReviewResult(archive, originals, hashes, policy, cache) }
            report = result.first
            errors = result.second
        } catch (error: CancellationException) {
            // Rethrown so that a key change or leaving the screen cancels the old review instead
            // of being reported as a failure by the generic catch below.
            throw error
        } catch (error: Exception) {
            errors = listOf(error.message ?: "No se pudo completar la revisi\u00f3n.")
        } finally {
            loading = false
        }
    }
    TachographCompliancePanel(
        report = report, errors = errors, loading = loading,
        policy = policy, onPolicyChange = { policy = it }, onRetry = { retry += 1 }, onOpenArchive = onOpenArchive, modifier = modifier
    )
}
