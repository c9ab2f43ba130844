/*
 * Holds one cash movement and checks it on construction, throwing IllegalArgumentException for
 * non-positive ids or amounts.
 */
package com.elrovik.micontabilidad

import java.time.LocalDate

data class CashEntry(
    val id: Long,
    val fecha: LocalDate,
    val centavos: Long,
    val tipo: Tipo,
    val kind: CashKind,
    val planId: Long? = null,
    val occurrenceDate: LocalDate? = null,
) {
    init {
        require(id > 0L && centavos > 0L) { "El identificador y el importe deben ser positivos." }
        validDate(fecha)
        // A plan id and an occurrence date must both be present or both be absent.
        require((planId == null) == (occurrenceDate == null)) {
            "La vinculación debe incluir plan y fecha."
        }
        require(planId == null || planId > 0L) { "El identificador del plan debe ser positivo." }
        occurrenceDate?.let(::validDate)
    }
}
