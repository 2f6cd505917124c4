/*
 * Carries one alert's level, title and detail, with target defaulting to "alerts".
 */
package es.rentatec.decatransportes.model

data class OpsAlert(val level: String, val title: String, val detail: String, val target: String = "alerts")
