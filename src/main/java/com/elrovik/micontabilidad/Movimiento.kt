package com.elrovik.micontabilidad

import java.time.LocalDate

data class Movimiento(
    val concepto: String,
    val centavos: Long,
    val tipo: Tipo,
    val categoria: String,
    val origenDestino: String,
    val fecha: String,
    val notas: String,
    val id: Long = 0,
) {
    fun validate() {
        require(concepto.isNotBlank() && categoria.isNotBlank() && origenDestino.isNotBlank())
        // Amounts are whole cents, so a fractional amount cannot be stored; the upper bound
        // matches the table's CHECK constraint.
        require(centavos in 1..MAX_CENTAVOS)
        // fecha must be a valid ISO date written in its canonical form
        require(runCatching { LocalDate.parse(fecha).toString() == fecha }.getOrDefault(false))
    }
}
