/*
 * Bundles one package's records with its kind, account and company ids, creation stamp, byte count
 * and reference period.
 */
package es.rentatec.decatransportes.tachograph

data class TachoPackageReport(
    val kind: TachoPackageKind,
    val accountId: Long,
    val companyId: Long,
    val createdAt: String,
    val records: List<TachoPackageRecord>,
    val bytes: Long,
    val period: TachoReferencePeriod,
)
