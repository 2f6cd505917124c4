/*
 * Lists four authentication outcomes: all verified, partial, failed or missing, and not verified.
 */
package es.rentatec.decatransportes.tachograph

enum class TachoTechnicalAuthenticationStatus { VERIFIED_ALL, PARTIAL, FAILED_OR_MISSING, NOT_VERIFIED }
