/*
 * Holds a planned income or expense. Construction throws unless id and amount are positive, title
 * isn't blank and firstDate passes validDate.
 */
package com.elrovik.micontabilidad

import java.time.LocalDate

data class FinancialPlan(
    val id: Long,
    val title: String,
    val amount: Long,
    val type: Tipo,
    val kind: CashKind,
    val firstDate: LocalDate,
    val recurrence: Recurrence,
    val enabled: Boolean = true,
) {
    init {
        require(id > 0 && amount > 0 && title.isNotBlank()) { "El plan requiere identificador, título e importe válidos." }
        validDate(firstDate)
    }
}
