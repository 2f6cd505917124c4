/*
 * Sends one APDU command and returns its response, and can be written as a lambda.
 */
package es.rentatec.decatransportes.tachograph

import javax.smartcardio.CommandAPDU
import javax.smartcardio.ResponseAPDU

fun interface CardTransport {
    fun transmit(command: CommandAPDU): ResponseAPDU
}
