/*
 * Turns typed amounts into centavos, accepting a comma or a dot and at most two decimals, and sums
 * one month's income and expense movements.
 */
package com.elrovik.micontabilidad

import java.time.LocalDate
import java.time.YearMonth

const val MAX_CENTAVOS = 999999999999L

fun parseCentavos(input: String): Long? {
    val text = input.trim()
    if (!Regex("[0-9]+([.,][0-9]{1,2})?").matches(text)) return null
    // Example: "12,5" becomes 1250. A digit string too large for a Long gives null.
    val exact = runCatching { text.replace(',', '.').toBigDecimal().movePointRight(2).longValueExact() }.getOrNull() ?: return null
    return exact.takeIf { it in 1..MAX_CENTAVOS }
}

fun resumen(rows: List<Movimiento>, month: YearMonth): Resumen {
    val visible = rows.filter { YearMonth.from(LocalDate.parse(it.fecha)) == month }
    fun total(type: Tipo): Long = visible.filter { it.tipo == type }.fold(0L) { acc, item -> Math.addExact(acc, item.centavos) }
    return Resumen(total(Tipo.INGRESO), total(Tipo.GASTO))
}
