package es.rentatec.decatransportes.util

import java.util.Locale

/**
 * Spanish separators with two decimals, so 12345.5 gives "12.345,50 €".
 */
fun operationalMoney(value: Double): String =
    "%,.2f €".format(Locale("es", "ES"), value)
