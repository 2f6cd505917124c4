/*
 * Names the two kinds of tachograph package: an inspection export or a backup.
 */
package es.rentatec.decatransportes.tachograph

enum class TachoPackageKind { INSPECTION_EXPORT, BACKUP }
