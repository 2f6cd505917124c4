/*
 * Holds a document SHA-256 with product, build, server and system identifiers; status defaults to
 * "draft".
 */
package es.rentatec.decatransportes.util

data class FiscalPreproductionProof(
    val documentSha256: String,
    val productVersion: String,
    val build: Int,
    val serverRelease: String,
    val component: String,
    val systemId: String,
    val status: String = "draft",
)
