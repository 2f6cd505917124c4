/*
 * Empty object whose class the logo code uses to load image resources.
 */
package es.rentatec.decatransportes.ui

internal object RentaTecLogoResource
