/*
 * Pairs an archive item with its path, byte size, detected type and first and last activity days.
 */
package es.rentatec.decatransportes.tachograph

data class TachoPackageRecord(
    val item: TachoArchiveItem,
    val path: String,
    val size: Long,
    val detectedType: String,
    val firstActivityDay: String,
    val lastActivityDay: String,
)
