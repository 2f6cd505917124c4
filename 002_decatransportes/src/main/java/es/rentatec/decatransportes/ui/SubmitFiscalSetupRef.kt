/*
 * Bundles the fiscal setup screen's state holders, coroutine scope, company and access object into
 * one no-argument callback. A click handler can then trigger submission without capturing each
 * value separately. Invoking it forwards every held value unchanged, by name, to
 * submitFiscalSetup. Because the MutableState fields are the same holders the screen reads, any
 * writes made through them, such as to busy, error or notice, reach that screen. currentChanged is
 * passed as a State holder rather than as a plain function.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.FiscalSetupAccess
import es.rentatec.decatransportes.api.FiscalSetupState
import es.rentatec.decatransportes.model.CompanyAccess

import java.io.File

import kotlinx.coroutines.CoroutineScope

private class SubmitFiscalSetupRef(
    private val owner: Boolean,
    private val scope: CoroutineScope,
    private val state: MutableState<FiscalSetupState?>,
    private val selected: MutableState<File?>,
    private val busy: MutableState<Boolean>,
    private val authority: MutableState<Boolean>,
    private val production: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val pendingSecret: MutableState<CharArray?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val company: CompanyAccess,
    private val access: FiscalSetupAccess,
    private val live: MutableState<Boolean>,
    private val renewal: MutableState<Boolean>,
    private val currentChanged: State<() -> Unit>
) : () -> Unit {
    /**
     * Each call reuses the objects captured at construction; owner is a fixed Boolean set once
     * when the callback is built.
     */
    override fun invoke() {
        submitFiscalSetup(
            owner = owner,
            scope = scope,
            state = state,
            selected = selected,
            busy = busy,
            authority = authority,
            production = production,
            password = password,
            pendingSecret = pendingSecret,
            error = error,
            notice = notice,
            company = company,
            access = access,
            live = live,
            renewal = renewal,
            currentChanged = currentChanged
        )
    }
}
