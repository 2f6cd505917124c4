/*
 * Checks a server's Verifactu capability JSON for one company and builds an immutable capability
 * value only if every check passes. parse runs all checks inside runCatching, so any failed
 * require, error or JSON exception yields null instead of throwing. A production response must
 * match a documentation declaration resolved from the local documentation state. A preproduction
 * response must be a test installation and match either a subscribed declaration or an intact
 * draft proof. The derived properties then report whether the documentation is provisional and
 * whether production use is authorized.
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
 * The constructor is private, so instances come only from parse and every field has already passed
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
     * For instances built by parse, this is true for every production capability and false for
     * every preproduction one, because parse already demands subscribed status and testing_only
     * false in production.
     */
    val productionAuthorized: Boolean get() = environment == "production" && !testingOnly && !provisionalDocumentation

    companion object {
        /**
         * The defaults read the documentation state, the preproduction proof and the
         * isolated-installation flag from their shared holders, and callers can pass others
         * instead.
         */
        internal fun parse(
            response: JSONObject,
            companyId: Long,
            document: FiscalDocumentationState = FiscalDocumentation.load(),
            preproductionProof: FiscalPreproductionProof? = FiscalDocumentation.preproductionProof(),
            isolatedInstallationVerified: Boolean = FiscalTestRuntime.verifiedIsolatedInstallation
        ): VerifactuCapability? = runCatching {
            val capability = response.optJSONObject("verifactu_capability") ?: error("Missing capability")
            // Both flags must be the boolean true, since opt returns the raw value compared with
            // ==, so a string "true" or the number 1 fails.
            require(capability.opt("enabled") == true && response.opt("verifactu_enabled") == true)
            // The top-level company_id is optional, but when present it must equal the requested
            // company.
            if (response.has("company_id")) require(strictLong(response, "company_id", 1) == companyId)
            // api_version must equal the Int 1, and companyId > 0 rejects a zero or negative id
            // even when the response echoes it.
            require(
                capability.opt("api_version") == 1 &&
                    strictLong(capability, "company_id", 1) == companyId && companyId > 0
            )
            val issuer = strictText(capability, "issuer_tax_id", 30).also {
                require(FiscalTaxIdentity.canonical(it) != null)
            }
            val environment = strictText(capability, "environment", 30)
            require(environment in setOf("production", "preproduction"))
            // The top-level environment is optional, but when present it must repeat the
            // capability's environment exactly.
            if (response.has("verifactu_environment")) {
                require(response.optString("verifactu_environment") == environment)
            }
            require(
                capability.opt("component") == "rentatec-fiscal-verifactu" &&
                    FiscalServerCompatibility.supports(capability) &&
                    capability.opt("server_release") == "20261110.vf-only" &&
                    capability.opt("system_id") == "PV"
            )
            val installation = strictText(capability, "installation_id", 100).also {
                // The installation id must be non-blank, have no surrounding whitespace and
                // contain no character below space.
                require(it.isNotBlank() && it == it.trim() && it.none { char -> char < ' ' })
            }
            val capabilityStatus = strictText(capability, "declaration_status", 30)
            val sha = hash(capability, "declaration_sha256")
            val capabilityTestingOnly = strictFlag(capability, "testing_only")
            val productionAuthorized = strictFlag(capability, "production_authorized")
            // When test_installation is absent it counts as false; when present it must pass
            // strictFlag.
            val testInstallation = capability.takeIf { row -> row.has("test_installation") }
                ?.let { row -> strictFlag(row, "test_installation") } ?: false
            // Production needs testing_only false, production_authorized true and no test
            // installation, then a declaration whose hash, producer and system id all agree.
            if (environment == "production") {
                require(!capabilityTestingOnly && productionAuthorized && !testInstallation)
                val declaration = FiscalServerCompatibility.declarationFor(capability, document)
                    ?: error("Missing subscribed component document")
                require(
                    capabilityStatus == "subscribed" &&
                        sha == declaration.documentSha256 &&
                        capability.opt("producer_tax_id") == declaration.producerTaxId &&
                        capability.opt("system_id") == declaration.systemId
                )
            } else {
                // Preproduction needs the opposite flags, plus an explicit
                // preproduction_authorized true.
                require(
                    capabilityTestingOnly &&
                        !productionAuthorized &&
                        testInstallation &&
                        capability.opt("preproduction_authorized") == true
                )
                // For example, "TEST-a.1" passes, while "PROD-1" or "TEST-" fails.
                require(Regex("(?:TEST|PRE|PRUEBAS)-[A-Za-z0-9._-]+").matches(installation))
                if (capability.has("producer_tax_id")) {
                    // When a producer tax id is present it must be nine uppercase letters or
                    // digits, so "B1234567" (eight characters) fails.
                    require(Regex("[A-Z0-9]{9}").matches(strictText(capability, "producer_tax_id", 30)))
                }
                // The documentation status picks which evidence is needed: a subscribed
                // declaration or a draft proof. Any other status fails the whole parse.
                when (capabilityStatus) {
                    "subscribed" -> {
                        val declaration = FiscalServerCompatibility.declarationFor(capability, document)
                            ?: error("Missing subscribed component document")
                        // Verified isolated test panels may use the public test tax id as producer
                        val immutablePublicTestXml = isolatedInstallationVerified &&
                            issuer == "99999999R" &&
                            capability.opt("producer_tax_id") == "99999999R" &&
                            Regex("TEST-PANEL-[A-F0-9]{24}").matches(installation)
                        // The hash and system id must always match the declaration, and the
                        // producer must also match unless the panel exception above holds.
                        require(
                            sha == declaration.documentSha256 &&
                                capability.opt("system_id") == declaration.systemId &&
                                (
                                    capability.opt("producer_tax_id") == declaration.producerTaxId ||
                                        immutablePublicTestXml
                                    )
                        )
                    }
                    "draft" -> {
                        // Draft documentation also requires the capability to be current and a
                        // local proof whose fields equal fixed values and whose hash equals the
                        // one the server sent.
                        require(FiscalServerCompatibility.isCurrent(capability))
                        val proof = preproductionProof ?: error("Missing intact test draft")
                        require(
                            proof.status == "draft" &&
                                proof.documentSha256 == sha &&
                                proof.productVersion == "1.9.29" &&
                                proof.build == 216 &&
                                proof.serverRelease == "20261110.vf-only" &&
                                proof.component == "rentatec-fiscal-verifactu" &&
                                proof.systemId == "PV"
                        )
                    }
                    else -> error("Unknown documentation state")
                }
            }
            // This is reached only when no check threw. The parsed production_authorized flag is
            // not stored, and productionAuthorized is derived instead.
            VerifactuCapability(
                companyId = companyId,
                issuerTaxId = issuer,
                environment = environment,
                installationId = installation,
                declarationSha256 = sha,
                documentationStatus = capabilityStatus,
                testingOnly = capabilityTestingOnly,
                testInstallation = testInstallation
            )
        }.getOrNull()
    }
}
