/*
 * Formats and parses dd/MM/uuuu text with one strict formatter, so impossible days such as 31/02
 * fail to parse.
 */
package com.elrovik.micontabilidad

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

private val mexicoDate = DateTimeFormatter.ofPattern("dd/MM/uuuu", Locale.forLanguageTag("es-MX"))
    .withResolverStyle(ResolverStyle.STRICT)

fun displayDate(date: LocalDate): String = date.format(mexicoDate)

fun parseDisplayDate(value: String): LocalDate {
    val date = LocalDate.parse(value, mexicoDate)
    // Rejects years outside 1..9999, such as 0000, and any text that does not format back
    // identically.
    require(date.year in 1..9999 && displayDate(date) == value) {
        "Usa una fecha válida como DD/MM/AAAA."
    }
    return date
}
