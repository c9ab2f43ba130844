/*
 * Totals of income and expenses; saldo subtracts them and throws ArithmeticException on overflow.
 */
package com.elrovik.micontabilidad

data class Resumen(val ingresos: Long, val gastos: Long) {
    val saldo: Long get() = Math.subtractExact(ingresos, gastos)
}
