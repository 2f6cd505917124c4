package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService
import java.io.File

/**
 * Equality compares all six fields, including the file.
 */
internal data class QuoteDeliveryPreview(
    val service: PassengerService,
    val file: File,
    val email: String,
    val phone: String,
    val companyName: String,
    val services: List<PassengerService>,
)
