/*
 * Exception carrying an error code, status number, optional web URL and rejection flag.
 */
package es.rentatec.decatransportes.api

class DecaApiException(
    val code: String,
    override val message: String,
    val status: Int,
    val webUrl: String? = null,
    val structuredRejection: Boolean = false,
) : Exception(message)
