/*
 * Supplies the items of a document's dropdown menu: a QR item, a repeat-trip item, and a revision
 * item that appears only when the document's isCurrent() is true. Each click handler is an action
 * object made inside remember, so recomposition reuses it until one of its keys changes. All three
 * handlers receive the menu-open flag, and the QR handler also gets qrDocDelegate in place of a
 * callback.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import es.rentatec.decatransportes.model.DecaDocument

internal class DocumentMenu(
    private val actionsDelegate: MutableState<Boolean>,
    private val d: DecaDocument,
    private val onRepeat: (DecaDocument) -> Unit,
    private val onRevision: (DecaDocument) -> Unit,
    private val qrDocDelegate: MutableState<DecaDocument?>
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$this$DropdownMenu`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // qrDocDelegate is not among the keys, so a new delegate passed with the same flag and
        // document keeps the old handler.
        val qrAction = remember(
            actionsDelegate,
            d
        ) {
            ShowQrAction(
                document = d,
                actionsDelegate = actionsDelegate,
                qrDocDelegate = qrDocDelegate
            )
        }

        DropdownMenuItem(
            text = `ComposableSingletons$ViajerosWorkspaceKt`.`lambda$_163841346$RentaTec`,
            onClick = qrAction
        )

        val repeatAction = remember(
            actionsDelegate,
            onRepeat,
            d
        ) {
            RepeatAction(
                onRepeat = onRepeat,
                document = d,
                actionsDelegate = actionsDelegate
            )
        }

        DropdownMenuItem(
            text = `ComposableSingletons$ViajerosWorkspaceKt`.`lambda$1576203509$RentaTec`,
            onClick = repeatAction
        )

        // Because this remember sits inside the branch, the cached revision handler is dropped
        // when isCurrent() turns false and is rebuilt when it turns true again.
        if (d.isCurrent()) {
            val revisionAction = remember(
                actionsDelegate,
                onRevision,
                d
            ) {
                RevisionAction(
                    onRevision = onRevision,
                    document = d,
                    actionsDelegate = actionsDelegate
                )
            }

            DropdownMenuItem(
                text = `ComposableSingletons$ViajerosWorkspaceKt`.`lambda$1056228633$RentaTec`,
                onClick = revisionAction
            )
        }
    }
}
