/*
 * Validates a JSON circuit itinerary and turns it into an ImportedCircuitItinerary. parse checks
 * the size and characters, and that the text holds exactly one JSON object. It rejects any key
 * outside the document or leg whitelists, then reads each leg through the string and
 * optionalBoolean helpers into a PassengerService with id 0. A leg inherits the document's
 * estimated_times flag unless it sets its own. The legs are checked by CircuitItinerary.errors
 * before CircuitItinerary.dailyDrafts builds the result, and every rejection is an
 * IllegalArgumentException with a Spanish message.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

object CircuitItineraryImport {
    const val APPROXIMATE_TIMES_NOTE =
        "Horario aproximado: confirma las horas con tráfico antes de realizar el trayecto."

    /**
     * The limit is in UTF-8 bytes, not characters, and is measured on the raw text including any
     * byte-order mark.
     */
    private const val MAX_BYTES = 256 * 1024
    private val documentFields = setOf(
        "type", "version", "name", "start_date", "end_date", "driver_notes",
        "estimated_times", "legs"
    )
    private val legFields = setOf(
        "date", "start_time", "end_time", "origin", "destination",
        "intermediate_stops", "loading_place", "driver_notes", "estimated_times"
    )

    fun parse(text: String): ImportedCircuitItinerary {
        // A leading byte-order mark is dropped so the tokener sees the opening brace first.
        val content = text.removePrefix("\uFEFF")
        require(content.isNotBlank()) { "El archivo de itinerario está vacío." }
        require('\u0000' !in content) { "El archivo JSON contiene caracteres no válidos." }
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) {
            "El itinerario no puede superar 256 KB."
        }
        val root = try {
            val tokener = JSONTokener(content)
            (tokener.nextValue() as? JSONObject ?: throw IllegalArgumentException(
                "El itinerario debe contener un objeto JSON."
            )).also {
                // Nothing but whitespace may follow the top-level object.
                require(tokener.nextClean() == '\u0000') {
                    "Hay contenido adicional después del itinerario JSON."
                }
            }
        } catch (e: JSONException) {
            // JSON syntax errors are rethrown as IllegalArgumentException, keeping the original as
            // cause, so every rejection from parse has one exception type.
            throw IllegalArgumentException(
                "No se puede leer el itinerario: revisa el formato JSON del archivo.", e
            )
        }
        root.allowedFields(documentFields, "Archivo")
        require(root.opt("type") == "rentatec-circuit-itinerary") {
            "El archivo no es un itinerario de circuito RentaTec."
        }
        // The version must be a JSON number equal to 1, so 1 and 1.0 pass while the string "1" or
        // 2 fail.
        require(root.opt("version") is Number && (root.opt("version") as Number).toDouble() == 1.0) {
            "La versión del itinerario debe ser 1."
        }
        val name = root.string("name", "Nombre del circuito", required = true, max = 180, singleLine = true)
        val start = root.string("start_date", "Fecha inicial", required = true, max = 10, singleLine = true)
        val end = root.string("end_date", "Fecha final", required = true, max = 10, singleLine = true)
        val sharedNotes = root.string("driver_notes", "Notas comunes para el conductor", max = 16_000)
        val estimated = root.optionalBoolean("estimated_times", "Horarios aproximados", false)
        val array = root.opt("legs") as? JSONArray ?: throw IllegalArgumentException(
            "El campo legs debe contener una lista de trayectos."
        )
        // Only 1 to 200 legs are accepted; an empty list or 201 entries is rejected before any leg
        // is read.
        require(array.length() in 1..200) { "El itinerario debe incluir entre 1 y 200 trayectos." }
        val services = (0 until array.length()).map { index ->
            val label = "Trayecto ${index + 1}"
            val leg = array.opt(index) as? JSONObject ?: throw IllegalArgumentException(
                "$label: cada trayecto debe ser un objeto JSON."
            )
            leg.allowedFields(legFields, label)
            val notes = leg.string("driver_notes", "$label: notas para el conductor", max = 16_000)
            val legEstimated = leg.optionalBoolean("estimated_times", "$label: horarios aproximados", estimated)
            // Joins the leg notes with the approximate-times warning, skipping blanks and a
            // duplicate; notes "Llevar agua" with the flag set give "Llevar agua", a newline, then
            // the warning.
            val mergedNotes = listOf(notes, if (legEstimated) APPROXIMATE_TIMES_NOTE else "")
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString("\n")
            PassengerService(
                id = 0L,
                date = leg.string("date", "$label: fecha", required = true, max = 10, singleLine = true),
                startTime = leg.string("start_time", "$label: hora inicial", required = true, max = 8, singleLine = true),
                endTime = leg.string("end_time", "$label: hora final", required = true, max = 8, singleLine = true),
                origin = leg.string("origin", "$label: origen", required = true, max = 180, singleLine = true),
                destination = leg.string("destination", "$label: destino", required = true, max = 180, singleLine = true),
                intermediateStops = leg.string("intermediate_stops", "$label: paradas intermedias", max = 8_000),
                loadingPlace = leg.string("loading_place", "$label: lugar de carga", max = 500, singleLine = true),
                notes = when {
                    mergedNotes.isBlank() -> ""
                    // The check ignores case: notes already starting with "trayecto:" are kept,
                    // others gain a "Trayecto:" header line, so "Llevar agua" becomes
                    // "Trayecto:\nLlevar agua".
                    mergedNotes.startsWith("Trayecto:", true) -> mergedNotes
                    else -> "Trayecto:\n$mergedNotes"
                }
            )
        }
        // Any messages from the itinerary check are joined one per line into a single exception,
        // so no result is built.
        CircuitItinerary.errors(services, start, end).takeIf { it.isNotEmpty() }
            ?.let { throw IllegalArgumentException(it.joinToString("\n")) }
        return ImportedCircuitItinerary(name, start, end, CircuitItinerary.dailyDrafts(services), sharedNotes)
    }

    private fun JSONObject.allowedFields(allowed: Set<String>, label: String) {
        require(keys().asSequence().all { it in allowed }) {
            "$label: hay campos no permitidos. Solo se puede importar el itinerario y las notas; no identidades, asignaciones, importes ni documentos."
        }
    }

    private fun JSONObject.string(
        key: String,
        label: String,
        required: Boolean = false,
        max: Int,
        singleLine: Boolean = false
    ): String {
        // A missing optional key yields an empty string; a JSON null counts as present but is not
        // a String, so it fails as non-text.
        if (!has(key)) {
            require(!required) { "$label: falta este dato." }
            return ""
        }
        val value = opt(key) as? String ?: throw IllegalArgumentException("$label: debe ser texto.")
        val trimmed = value.trim()
        require(!required || trimmed.isNotBlank()) { "$label: falta este dato." }
        require(trimmed.length <= max) { "$label: admite hasta $max caracteres." }
        // Trimming comes first, so outer line breaks vanish; inside, control characters other than
        // newline, carriage return and tab are rejected, and single-line fields reject those three
        // too.
        require(trimmed.none { it.code < 32 && it !in "\n\r\t" }) {
            "$label: contiene caracteres no válidos."
        }
        require(!singleLine || trimmed.none { it == '\n' || it == '\r' || it == '\t' }) {
            "$label: escribe este dato en una sola línea."
        }
        return trimmed
    }

    private fun JSONObject.optionalBoolean(key: String, label: String, fallback: Boolean): Boolean {
        // A missing key returns the fallback; any non-Boolean value, such as the string "true", is
        // rejected.
        if (!has(key)) return fallback
        return opt(key) as? Boolean ?: throw IllegalArgumentException("$label: debe ser true o false.")
    }
}
