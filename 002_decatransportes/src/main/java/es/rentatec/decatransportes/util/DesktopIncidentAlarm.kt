/*
 * Plays an incident alarm as two-note chimes, sine waves written through Java Sound, and falls
 * back to system beeps when audio output fails.
 */
package es.rentatec.decatransportes.util

import java.awt.Toolkit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin

object DesktopIncidentAlarm {

    /**
     * Reproduce avisos breves y usa el beep del sistema
     * cuando no se pueden reproducir los tonos de audio.
     */
    fun sound(repetitions: Int = 3) {
        // Repetitions are clamped to 1..5, so 0 gives one chime and 9 gives five.
        val safeRepetitions = repetitions.coerceIn(1, 5)
        val playedAudioTones = runCatching {
            repeat(safeRepetitions) { index ->
                playTone(frequencyHz = 880.0, durationMs = 180)
                Thread.sleep(90)
                playTone(frequencyHz = 660.0, durationMs = 180)
                if (index < safeRepetitions - 1) Thread.sleep(260)
            }
        }.isSuccess
        // Any failure, even after some tones have played, triggers the beep fallback for the full
        // count.
        if (!playedAudioTones) {
            repeat(safeRepetitions) { index ->
                runCatching { Toolkit.getDefaultToolkit().beep() }
                if (index < safeRepetitions - 1) runCatching { Thread.sleep(450) }
            }
        }
    }

    private fun playTone(frequencyHz: Double, durationMs: Int) {
        val sampleRate = 16_000f
        val format = AudioFormat(sampleRate, 8, 1, true, false)
        // At 16 kHz, a 180 ms tone needs 16000 × 180 / 1000 = 2880 signed 8-bit samples. An
        // amplitude of 75 keeps each sample within the byte range.
        val sampleCount = (sampleRate * durationMs / 1_000.0).toInt().coerceAtLeast(1)
        val buffer = ByteArray(sampleCount)

        for (index in buffer.indices) {
            val angle = 2.0 * PI * index * frequencyHz / sampleRate
            buffer[index] = (sin(angle) * 75).toInt().toByte()
        }

        val line = AudioSystem.getSourceDataLine(format)
        line.open(format)
        try {
            line.start()
            line.write(buffer, 0, buffer.size)
            // drain blocks until every sample has played, so the tones sound one after another.
            line.drain()
        } finally {
            line.stop()
            line.close()
        }
    }
}
