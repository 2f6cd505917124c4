/*
 * Pairs an archive item with a flag telling whether it was a duplicate.
 */
package es.rentatec.decatransportes.tachograph

data class ArchiveResult(val item: TachoArchiveItem, val duplicate: Boolean)
