/*
 * Decides whether a failure should drop the stored session: only a 401 status from either API
 * exception does.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.api.TruckApiException

fun shouldDiscardStoredSession(failure: Throwable): Boolean = when (failure) {
    is DecaApiException -> failure.status == 401
    is TruckApiException -> failure.status == 401
    else -> false
}
