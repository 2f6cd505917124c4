/*
 * Passes the revision editor's and route's arguments through unchanged to
 * StandaloneCircuitRevisionEditor and StandaloneCircuitRevisionRoute, and gives one-line reads and
 * writes over the route's Compose state holders. The holders are a snapshot, a loading flag, an
 * error text, an integer retry counter and the current detail loader. Writing a holder's value
 * through a setter is what makes any composable that read that holder recompose.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import es.rentatec.decatransportes.util.StandaloneRevisionForm
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot
import org.json.JSONObject

// Recomposes the editor with the same arguments.
@Composable
private fun rerunStandaloneCircuitRevisionEditor(
  snapshot: StandaloneRevisionSnapshot,
  drivers: List<StandaloneDriver>,
  savedVehicles: List<CompanyVehicle>,
  actorRole: StandaloneRevisionActorRole,
  actorMembershipId: Long,
  busy: Boolean,
  onCancel: () -> Unit,
  onSubmit: (StandaloneRevisionSnapshot, StandaloneRevisionForm, String) -> Unit
) = StandaloneCircuitRevisionEditor(
snapshot,
drivers,
savedVehicles,
actorRole,
actorMembershipId,
busy,
onCancel,
onSubmit
)

// Accessors for the route's state holders.
private fun routeSnapshot(snapshot: MutableState<StandaloneRevisionSnapshot>): StandaloneRevisionSnapshot = snapshot.value
/**
 * The whole snapshot object is replaced, so readers see the new one only after recomposition.
 */
private fun setRouteSnapshot(snapshot: MutableState<StandaloneRevisionSnapshot>, value: StandaloneRevisionSnapshot) { snapshot.value = value }
private fun routeLoading(loading: MutableState<Boolean>): Boolean = loading.value
private fun setRouteLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }
private fun routeError(error: MutableState<String>): String = error.value
/**
 * The error is held as a non-null String, so every write must supply some string.
 */
private fun setRouteError(error: MutableState<String>, value: String) { error.value = value }
private fun routeRetry(retry: MutableIntState): Int = retry.intValue
/**
 * Writes through intValue, so the counter is stored without boxing the Int.
 */
private fun setRouteRetry(retry: MutableIntState, value: Int) { retry.intValue = value }
/**
 * Reads the loader from State at call time, so the caller gets the function stored last rather
 * than one captured earlier.
 */
private fun routeLatestLoad(latestLoad: State<(Long, Long) -> JSONObject>): (Long, Long) -> JSONObject = latestLoad.value

// Recomposes the route with the same arguments.
@Composable
private fun rerunStandaloneCircuitRevisionRoute(
  companyId: Long,
  documentId: Long,
  sessionGeneration: Long,
  drivers: List<StandaloneDriver>,
  savedVehicles: List<CompanyVehicle>,
  actorRole: StandaloneRevisionActorRole,
  actorMembershipId: Long,
  busy: Boolean,
  loadDetail: (Long, Long) -> JSONObject,
  onCancel: () -> Unit,
  onSubmit: (StandaloneRevisionSnapshot, StandaloneRevisionForm, String) -> Unit
) = StandaloneCircuitRevisionRoute(
companyId,
documentId,
sessionGeneration,
drivers,
savedVehicles,
actorRole,
actorMembershipId,
busy,
loadDetail,
onCancel,
onSubmit
)
