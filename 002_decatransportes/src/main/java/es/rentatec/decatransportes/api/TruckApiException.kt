/*
 * Exception that carries an error code and an HTTP status alongside its message.
 */
package es.rentatec.decatransportes.api

class TruckApiException(
    val code: String,
    override val message: String,
    val status: Int,
) : Exception(message)
