/*
 * Validates a server's fiscal capability JSON for one company and builds an immutable record only
 * if every check passes; otherwise parse returns null. Checks run in order: enablement and company
 * identity, then environment and server compatibility, then the installation id, then rules for
 * each branch. Production needs a matching subscribed declaration. Preproduction needs test flags
 * plus either a matching draft proof or a subscribed declaration. Documentation state, proof and
 * isolation flag default to FiscalDocumentation and FiscalTestRuntime values but can be passed in.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.util.FiscalDocumentation
import es.rentatec.decatransportes.util.FiscalDocumentationState
import es.rentatec.decatransportes.util.FiscalPreproductionProof
import es.rentatec.decatransportes.util.FiscalServerCompatibility
import es.rentatec.decatransportes.util.FiscalTaxIdentity
import es.rentatec.decatransportes.util.FiscalTestRuntime
import org.json.JSONObject

/**
 * Only parse can create instances because the constructor is private, so every instance has passed
 * its checks.
 */
class VerifactuCapability private constructor(
    val companyId: Long,
    val issuerTaxId: String,
    val environment: String,
    val installationId: String,
    val declarationSha256: String,
    val documentationStatus: String,
    val testingOnly: Boolean,
    val testInstallation: Boolean
) {
    val provisionalDocumentation: Boolean get() = documentationStatus == "draft"
    /**
     * Derived locally from environment, testingOnly and documentation status rather than from the
     * server's production_authorized flag, so a preproduction capability is never
     * production-authorized here.
     */
    val productionAuthorized: Boolean
        get() = environment == "production" && !testingOnly && !provisionalDocumentation

    companion object {
        internal fun parse(
            response: JSONObject,
            companyId: Long,
            document: FiscalDocumentationState = FiscalDocumentation.load(),
            preproductionProof: FiscalPreproductionProof? =
                FiscalDocumentation.preproductionProof(),
            isolatedInstallationVerified: Boolean =
                FiscalTestRuntime.verifiedIsolatedInstallation
        ): VerifactuCapability? = runCatching {
            // Any failed require or error inside runCatching is caught and turns the whole result
            // into null, so callers get no reason for the rejection.
            val capability = response.optJSONObject("verifactu_capability")
                ?: error("Missing capability")
            // opt returns the raw JSON value, so only a boolean true passes; a string "true" or a
            // number 1 fails.
            require(capability.opt("enabled") == true && response.opt("verifactu_enabled") == true)
            // Top-level company_id and verifactu_environment are optional, but when present they
            // must agree with the capability.
            if (response.has("company_id")) {
                require(response.strictLong("company_id", 1L) == companyId)
            }
            // api_version is compared by equality with Int 1, so a string "1" is rejected.
            require(
                capability.opt("api_version") == 1 &&
                    capability.strictLong("company_id", 1L) == companyId &&
                    companyId > 0
            )
            val issuer = capability.strictText("issuer_tax_id", 30)
            require(FiscalTaxIdentity.canonical(issuer) != null)
            val environment = capability.strictText("environment", 30)
            require(environment in setOf("production", "preproduction"))
            if (response.has("verifactu_environment")) {
                require(response.optString("verifactu_environment") == environment)
            }
            require(
                capability.opt("component") == "rentatec-fiscal-verifactu" &&
                    FiscalServerCompatibility.supports(capability) &&
                    capability.opt("server_release") == "20261110.vf-only" &&
                    capability.opt("system_id") == "PV"
            )
            val installation = capability.strictText("installation_id", 100)
            // Rejects ids with surrounding whitespace or control characters; for example " TEST-1"
            // fails the trim check.
            require(installation.isNotBlank() && installation == installation.trim() &&
                installation.none { it < ' ' })
            val documentationStatus = capability.strictText("declaration_status", 30)
            val documentHash = capability.hash("declaration_sha256")
            val testingOnly = capability.strictFlag("testing_only")
            val productionAuthorized = capability.strictFlag("production_authorized")
            // A missing test_installation counts as false, which the preproduction branch then
            // rejects because it requires true.
            val testInstallation = if (capability.has("test_installation")) {
                capability.strictFlag("test_installation")
            } else {
                false
            }
            // Production needs the server to report authorization and no test use, and the
            // capability's hash, producer and system must equal the locally known declaration.
            if (environment == "production") {
                require(
                    !testingOnly && productionAuthorized && !testInstallation
                )
                val declaration = FiscalServerCompatibility.declarationFor(capability, document)
                    ?: error("Missing subscribed component document")
                require(
                    documentationStatus == "subscribed" &&
                        documentHash == declaration.documentSha256 &&
                        capability.opt("producer_tax_id") == declaration.producerTaxId &&
                        capability.opt("system_id") == declaration.systemId
                )
            } else {
                // The installation pattern must match the whole id and is case-sensitive:
                // "PRE-node.1" passes, while "pre-node" and "TEST-" fail.
                require(testingOnly && !productionAuthorized && testInstallation &&
                    capability.opt("preproduction_authorized") == true &&
                    Regex("(?:TEST|PRE|PRUEBAS)-[A-Za-z0-9._-]+").matches(installation))
                // The producer id is optional here, unlike production, where it must equal the
                // declaration's producer.
                if (capability.has("producer_tax_id")) {
                    require(Regex("[A-Z0-9]{9}").matches(
                        capability.strictText("producer_tax_id", 30)
                    ))
                }
                when (documentationStatus) {
                    "draft" -> {
                        require(FiscalServerCompatibility.isCurrent(capability))
                        // A draft is accepted only against a stored proof whose hash equals the
                        // server's declaration hash and whose build identifiers equal fixed
                        // values.
                        val proof = preproductionProof
                            ?: error("Missing intact test draft")
                        require(
                            proof.status == "draft" &&
                                proof.documentSha256 == documentHash &&
                                proof.productVersion == "1.9.35" &&
                                proof.build == 222 &&
                                proof.serverRelease == "20261110.vf-only" &&
                                proof.component == "rentatec-fiscal-verifactu" &&
                                proof.systemId == "PV"
                        )
                    }
                    "subscribed" -> {
                        val declaration = FiscalServerCompatibility.declarationFor(capability, document)
                            ?: error("Missing subscribed component document")
                        // Public test identity, only accepted on a verified isolated installation
                        val publicFnmtFixture = isolatedInstallationVerified &&
                            issuer == "99999999R" &&
                            capability.opt("producer_tax_id") == "99999999R" &&
                            Regex("TEST-PANEL-[A-F0-9]{24}").matches(installation)
                        // The producer tax id may differ from the declaration only when all the
                        // fixture conditions above hold.
                        require(
                            documentHash == declaration.documentSha256 &&
                                capability.opt("system_id") == declaration.systemId &&
                                (capability.opt("producer_tax_id") ==
                                    declaration.producerTaxId || publicFnmtFixture)
                        )
                    }
                    else -> error("Unknown documentation state")
                }
            }
            // Records the parsed status, so provisionalDocumentation is true for draft
            // preproduction capabilities.
            VerifactuCapability(
                companyId,
                issuer,
                environment,
                installation,
                documentHash,
                documentationStatus,
                testingOnly,
                testInstallation
            )
        }.getOrNull()
    }
}
