/*
 * Pairs a stored Movimiento row with its cash kind and optional plan data.
 */
package com.elrovik.micontabilidad

import java.time.LocalDate

data class StoredMovement(
    val row: Movimiento,
    val kind: CashKind = CashKind.EARNED,
    val planId: Long? = null,
    val occurrenceDate: LocalDate? = null
) {
    /**
     * Parses row.fecha as an ISO date, so a malformed value throws DateTimeParseException.
     */
    fun toCashEntry() = CashEntry(
        row.id,
        LocalDate.parse(row.fecha),
        row.centavos,
        row.tipo,
        kind,
        planId,
        occurrenceDate
    )
}
