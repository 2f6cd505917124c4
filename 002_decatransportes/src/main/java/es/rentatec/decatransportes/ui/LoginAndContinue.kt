/*
 * Logs in on the IO dispatcher with the trimmed email and stores the session. It closes the login
 * dialog, then starts a draft if `afterLogin` is "publish", or otherwise shows the user's own
 * listings and loads them. If login throws, nothing changes.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoginAndContinue(private val state: VehicleMarketplaceState, private val companyName: String, private val email: String, private val password: String, private val loginOpen: MutableState<Boolean>, private val afterLogin: MutableState<String>) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val account = withContext(Dispatchers.IO) { state.gateway.login(email.trim(), password) }
        state.session = account
        loginOpen.value = false
        if (afterLogin.value == "publish") state.startDraft(companyName) else { state.mine = true; load(state) }
    }
}
