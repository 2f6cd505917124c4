package es.rentatec.decatransportes.tachograph

/**
 * The generated equals and hashCode compare bytes by array reference, not by contents.
 */
data class TachoBlock(val fid: Int, val kind: Int, val bytes: ByteArray) {
    /** Los tipos impares (0x01, 0x03) son bloques de firma. */
    val isSignature: Boolean get() = kind == 0x01 || kind == 0x03
    /** Tipos 0x00/0x01 son de generación 1; 0x02 en adelante, de generación 2. */
    val generation: Int get() = if (kind >= 0x02) 2 else 1
}
