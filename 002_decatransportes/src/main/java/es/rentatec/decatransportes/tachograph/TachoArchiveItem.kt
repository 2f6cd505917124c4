/*
 * Describes one archived tachograph item by hash, names, origin, archive time and type;
 * recoveryNeeded defaults to false.
 */
package es.rentatec.decatransportes.tachograph

data class TachoArchiveItem(
    val hash: String,
    val sourceName: String,
    val archivedAt: String,
    val source: String,
    val displayName: String,
    val type: String,
    val recoveryNeeded: Boolean = false
)
