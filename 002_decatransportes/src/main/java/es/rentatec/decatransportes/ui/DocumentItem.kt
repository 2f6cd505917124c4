package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DecaDocument

/**
 * One list row as a bordered card; all rows share the same QR state.
 */
class DocumentItem(
    private val items: List<Any>,
    private val onPdf: (DecaDocument) -> Unit,
    private val onRepeat: (DecaDocument) -> Unit,
    private val onRevision: (DecaDocument) -> Unit,
    private val qrDocDelegate: MutableState<DecaDocument?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$this$items`: LazyItemScope,
        it: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // The cast throws ClassCastException if the list holds anything but DecaDocument.
        val d = items[it] as DecaDocument

        // Keyed by document id, so the open flag follows the document, not the row; a new id
        // starts closed.
        val actionsDelegate = remember(
            d.id
        ) {
            mutableStateOf(
                value = false
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            border = BorderStroke(1.dp, borderSoft)
        ) {
            DocumentContent(
                d = d,
                onPdf = onPdf,
                actionsDelegate = actionsDelegate,
                onRepeat = onRepeat,
                onRevision = onRevision,
                qrDocDelegate = qrDocDelegate
            )
        }
    }
}
