/*
 * Summarises a parsed tachograph file with its type, generation, optional card identity, blocks,
 * days and warnings.
 */
package es.rentatec.decatransportes.tachograph

data class TachoOverview(
    val type: String,
    val generation: String,
    val identity: CardIdentity?,
    val blocks: List<TachoBlock>,
    val days: List<TachoDay>,
    val warnings: List<String>,
) {
    /**
     * Counts only the blocks flagged as signatures.
     */
    val signatureCount: Int get() = blocks.count { it.isSignature }
    /**
     * Fixed text, the same whatever the blocks contain.
     */
    val signatureStatus: String get() = "Firma no verificada"
}
