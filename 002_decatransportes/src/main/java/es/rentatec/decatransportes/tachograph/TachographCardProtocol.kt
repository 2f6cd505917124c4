/*
 * Reads a tachograph driver card through a CardTransport and packs its files into one byte array
 * with TachographData.encode. download sets the order of reads. It starts with optional
 * master-file blocks, then reads the first-generation application, then the second-generation one
 * if the card has it. Each file is selected, read in chunks by readSelected and stored as
 * TachoBlock entries, with a signature block where asked. Every command goes through exchange,
 * which follows chained and resized replies, checks the shared cancel flag and counts commands for
 * the whole instance, so one object serves one download. Any unexpected status ends the read with
 * TachoReaderException and no partial result.
 */
package es.rentatec.decatransportes.tachograph

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.smartcardio.CommandAPDU
import javax.smartcardio.ResponseAPDU

/**
 * The cancel flag is checked before each command is sent, and progress gets a step count out of a
 * fixed total of 38.
 */
internal class TachographCardProtocol(
    private val io: CardTransport,
    private val cancel: AtomicBoolean = AtomicBoolean(false),
    private val progress: (ReadProgress) -> Unit = {}
) {
    // Counts the commands sent by this instance and is never reset, so the 24,000 cap covers the
    // whole download.
    private var commands = 0

    // Sends one command and follows the card's replies for at most 12 sends. It returns a single
    // ResponseAPDU whose data joins every chunk and whose status is the last one received.
    private fun exchange(initial: CommandAPDU): ResponseAPDU {
        var command = initial
        val body = ByteArrayOutputStream()
        repeat(12) {
            if (cancel.get()) throw CancellationException("Lectura cancelada.")
            commands++
            if (commands > 24_000) throw TachoReaderException("La tarjeta supera el límite seguro de operaciones. No se guarda una copia parcial.")
            val response = io.transmit(command)
            // For SW1 0x61 the chunk is kept and the next command is a C0 request for SW2 bytes,
            // where an SW2 of zero means 256; for example, status 61 10 leads to a request for 16
            // bytes.
            if (response.sW1 == 0x61) {
                body.write(response.data)
                command = CommandAPDU(0, 0xC0, 0, 0, if (response.sW2 == 0) 256 else response.sW2)
            } else if (response.sW1 == 0x6C) {
                command = if (command.data.isEmpty()) {
                    CommandAPDU(command.cla, command.ins, command.p1, command.p2, if (response.sW2 == 0) 256 else response.sW2)
                } else CommandAPDU(command.cla, command.ins, command.p1, command.p2, command.data, if (response.sW2 == 0) 256 else response.sW2)
            } else {
                // The status bytes go after the data because ResponseAPDU takes its status from
                // the last two bytes.
                body.write(response.data)
                body.write(response.sW1)
                body.write(response.sW2)
                return ResponseAPDU(body.toByteArray())
            }
        }
        // Reached only when 12 sends never produced a final status.
        throw TachoReaderException("El lector no termina de responder. Se ha detenido la lectura sin generar un archivo parcial.")
    }

    // Only status 9000 passes; the message shows any other status as four hex digits.
    private fun requireOk(response: ResponseAPDU, action: String): ResponseAPDU {
        if (response.sw != 0x9000) {
            throw TachoReaderException("$action: respuesta ${"%04X".format(response.sw)}. No se ha generado una descarga completa.")
        }
        return response
    }

    // When optional is set, status 6A82 returns false instead of throwing; any other status that
    // is not 9000 still throws.
    private fun selectApplication(aid: ByteArray, optional: Boolean = false): Boolean {
        val response = exchange(CommandAPDU(0, 0xA4, 4, 0x0C, aid))
        if (optional && response.sw == 0x6A82) return false
        requireOk(response, "Seleccionar aplicación de tacógrafo")
        return true
    }

    private fun selectFile(fid: Int, optional: Boolean = false): Boolean {
        // The file id is sent as two bytes, high byte first, so 0xC108 becomes C1 08.
        val response = exchange(CommandAPDU(0, 0xA4, 2, 0x0C, byteArrayOf(((fid ushr 8) and 255).toByte(), (fid and 255).toByte())))
        if (optional && response.sw == 0x6A82) return false
        requireOk(response, "Seleccionar fichero ${"%04X".format(fid)}")
        return true
    }

    // Below 0x8000 the offset fits in P1 and P2 for a plain B0 read. From 0x8000 on, the offset
    // goes in the command body under instruction B1, and Le grows by 3 to cover the wrapper that
    // oddData removes. For example, offset 0x8100 gives the body 54 02 81 00.
    private fun readCommand(offset: Int, count: Int): CommandAPDU =
        if (offset < 0x8000) {
            CommandAPDU(0, 0xB0, offset ushr 8, offset and 255, count)
        } else {
            // Objeto de desplazamiento 54 02 seguido del desplazamiento en dos octetos.
            val capdu = byteArrayOf(0x54, 0x02, ((offset ushr 8) and 255).toByte(), (offset and 255).toByte())
            CommandAPDU(0, 0xB1, 0, 0, capdu, count + 3)
        }

    // Unwraps a B1 reply. The reply must start with tag 53, followed by a length written as one
    // byte below 0x80, as 81 plus one byte, or as 82 plus two bytes, and the value must end
    // exactly at the end of the array. For example, 53 81 C8 followed by 200 bytes returns those
    // 200 bytes.
    private fun oddData(data: ByteArray): ByteArray {
        if (data.size < 2 || data[0].toInt() and 255 != 0x53) throw TachoReaderException("Respuesta de lectura extendida no reconocida.")
        val length = data[1].toInt() and 255
        val start = when {
            length < 0x80 -> 2
            length == 0x81 && data.size >= 3 -> 3
            length == 0x82 && data.size >= 4 -> 4
            else -> throw TachoReaderException("Longitud de lectura extendida no reconocida.")
        }
        val amount = when (start) {
            2 -> length
            3 -> data[2].toInt() and 255
            else -> TachographData.u16(data, 2)
        }
        if (start + amount != data.size) throw TachoReaderException("Respuesta extendida incompleta.")
        return data.copyOfRange(start, start + amount)
    }

    // Reads the selected file from offset 0 in chunks of up to 224 bytes and never keeps more than
    // 65,534 bytes in total.
    internal fun readSelected(): ByteArray {
        val out = ByteArrayOutputStream()
        var amount = 224
        while (out.size() <= 65534) {
            val offset = out.size()
            val response = exchange(readCommand(offset, amount))
            // Statuses 9000 and 6282 both add data, and 6282 also ends the file. A 9000 with no
            // data is rejected because the next request would repeat the same offset.
            when (response.sw) {
                0x9000, 0x6282 -> {
                    val normalized = if (offset >= 0x8000 && response.data.isNotEmpty()) oddData(response.data) else response.data
                    if (normalized.isEmpty() && response.sw == 0x9000) throw TachoReaderException("La tarjeta devuelve datos vacíos sin indicar fin de fichero.")
                    if (normalized.size > 256 || out.size() + normalized.size > 65534) throw TachoReaderException("Fichero fuera de los límites admitidos.")
                    out.write(normalized)
                    if (response.sw == 0x6282) return out.toByteArray()
                    // Goes back to full-size requests after a success that followed any halving.
                    amount = 224
                }
                // At a later offset, status 6B00 is taken as the end of the file; at offset 0 it
                // means the file cannot be read.
                0x6B00 -> if (offset == 0) throw TachoReaderException("El fichero seleccionado no se puede leer.") else return out.toByteArray()
                // Status 6700 halves the request and retries the same offset, through 224, 112,
                // 56, 28, 14, 7, 3 and 1. If even a one-byte read is refused, the file ends there,
                // or counts as empty when nothing has been read yet.
                0x6700 -> {
                    if (amount == 1) {
                        if (offset == 0) throw TachoReaderException("Fichero vacío o no interpretable.") else return out.toByteArray()
                    }
                    amount = maxOf(1, amount / 2)
                }
                else -> requireOk(response, "Leer fichero de tarjeta")
            }
        }
        throw TachoReaderException("Archivo de tarjeta demasiado grande para esta versión.")
    }

    fun download(): ByteArray {
        val blocks = mutableListOf<TachoBlock>()
        var done = 0
        // Returns null only for an optional file that is missing. Otherwise it adds a block with
        // generation code 0 or 2, and for signed files a second block with that code plus 1
        // holding the signature; the 80 2A 90 00 command must succeed before the read.
        fun readFile(fid: Int, generation: Int, signed: Boolean, optional: Boolean = false): ByteArray? {
            if (!selectFile(fid, optional)) return null
            progress(ReadProgress("Leyendo ${label(fid)} · G$generation", done++, 38))
            if (signed) requireOk(exchange(CommandAPDU(0x80, 0x2A, 0x90, 0)), "Obtener el resumen firmado de ${label(fid)}")
            val file = readSelected()
            if (file.isEmpty()) throw TachoReaderException("Se ha recibido un fichero vacío: ${label(fid)}.")
            if (fid == 0x0501) requireDriverApplication(file)
            val generationCode = if (generation == 2) 2 else 0
            blocks += TachoBlock(fid, generationCode, file)
            if (signed) {
                // Asks for 128 signature bytes in generation 1 and 64 otherwise, then accepts 128
                // bytes, or 64, 96 or 132 bytes for generation 2.
                val Le = if (generation == 1) 128 else 64
                val signatureResponse = requireOk(exchange(CommandAPDU(0, 0x2A, 0x9E, 0x9A, Le)), "Obtener la firma de ${label(fid)}")
                val signature = signatureResponse.data
                val acceptedSignatureLengths = if (generation == 1) setOf(128) else setOf(64, 96, 132)
                if (signature.size !in acceptedSignatureLengths) {
                    throw TachoReaderException("Firma de longitud no soportada. No se guarda una copia parcial.")
                }
                blocks += TachoBlock(fid, generationCode + 1, signature)
            }
            return file
        }

        // Fichero maestro: bloques opcionales cuando la tarjeta permite seleccionarlo.
        val master = exchange(CommandAPDU(0, 0xA4, 0, 0xC, byteArrayOf(0x3F, 0x00)))
        if (master.sw == 0x9000) {
            readFile(0x0002, 1, false, true)
            readFile(0x0005, 1, false, true)
        } else if (master.sw !in setOf(0x6A82, 0x6A86, 0x6D00)) {
            requireOk(master, "Seleccionar la tarjeta")
        }

        // The first-generation application is required. File 0501 is read here just to check the
        // card type and is not stored before the recorded files.
        selectApplication(G1_AID)
            selectFile(0x0501); requireDriverApplication(readSelected())
            readFile(0xC100, 1, false)
            readFile(0xC108, 1, false)
            standardFiles.forEach { readFile(it, 1, true) }

        if (selectApplication(G2_AID, optional = true)) {
            readFile(0xC101, 2, false)
            readFile(0xC108, 2, false)
            readFile(0xC109, 2, false, true)
            standardFiles.forEach { readFile(it, 2, true) }
            readFile(0x0523, 2, true)
            readFile(0x0524, 2, true)
            // File 0525 is optional, and only when it is present are files 0526 to 0530 and the
            // optional 0540 read.
            val vu = readFile(0x0525, 2, true, true)
            if (vu != null) {
                listOf(0x0526, 0x0527, 0x0528, 0x0529, 0x0530).forEach { readFile(it, 2, true) }
                // El bloque 0540 es opcional.
                readFile(0x0540, 2, true, true)
            }
        }
        return TachographData.encode(blocks)
    }

    // Accepts only a first byte of 1 and a length of at least 10 bytes.
    private fun requireDriverApplication(file: ByteArray) {
        if (file.isEmpty()) throw TachoReaderException("No se ha podido identificar la aplicación de la tarjeta.")
        val type = file[0].toInt() and 255
        if (type != 1) {
            throw TachoReaderException(
                "Esta lectura directa requiere una tarjeta de conductor. Si has insertado una tarjeta de empresa, " +
                    "úsala con el equipo de descarga del vehículo e importa después su original. La tarjeta de empresa " +
                    "no contiene el historial de la flota. Las tarjetas de control y taller tampoco se leen desde este flujo."
            )
        }
        if (file.size < 10) throw TachoReaderException("La identificación de la tarjeta de conductor está incompleta. No se guarda una copia parcial.")
    }

    // Names files in progress and error messages, and falls back to the hex id for ids not listed.
    private fun label(fid: Int): String = when (fid) {
        0xC100, 0xC101 -> "certificados"
        0xC108, 0xC109 -> "certificados"
        0x0501 -> "tipo de tarjeta"
        0x0520 -> "titular"
        0x0502 -> "eventos e incidencias"
        0x0503 -> "eventos e incidencias"
        0x0504 -> "actividad diaria"
        0x0505 -> "vehículos utilizados"
        0x0523 -> "vehículos utilizados"
        0x0525 -> "tipo de tarjeta"
        else -> "bloque ${"%04X".format(fid)}"
    }

    companion object {
        /**
         * Each access builds a new array, so a caller that changes its copy does not change the
         * value others get.
         */
        val G1_AID: ByteArray
            get() = byteArrayOf(0xFF.toByte(), 0x54, 0x41, 0x43, 0x48, 0x4F)
        val G2_AID: ByteArray
            get() = byteArrayOf(0xFF.toByte(), 0x53, 0x4D, 0x52, 0x44, 0x54)
        /**
         * These files are read, with signatures, under both applications.
         */
        private val standardFiles = listOf(0x0501, 0x0520, 0x0502, 0x0503, 0x0504, 0x0505, 0x0506, 0x0507, 0x0508, 0x0521, 0x0522)
    }
}
