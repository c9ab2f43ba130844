/*
 * Accumulates amount/days terms exactly with BigInteger and reports the whole-cent total,
 * truncated toward zero.
 */
package com.elrovik.micontabilidad

import java.math.BigInteger

// Exact running sum of amount/days terms, kept as a reduced fraction.
internal class Accrual {
    private var numerator = BigInteger.ZERO
    private var denominator = BigInteger.ONE

    fun add(amount: Long, days: Int = 1) {
        val length = BigInteger.valueOf(days.toLong())
        // Cross-multiplies onto a common denominator. For example, 1/2 plus amount 10 over 3 days
        // gives (3 + 20)/6 = 23/6.
        numerator = numerator.multiply(length)
            .add(BigInteger.valueOf(amount).multiply(denominator))
        denominator = denominator.multiply(length)
        val divisor = numerator.gcd(denominator)
        numerator = numerator.divide(divisor)
        denominator = denominator.divide(divisor)
    }

    fun cents(): Long {
        val result = numerator.divide(denominator)
        // Rejects quotients that do not fit a signed Long, because toLong() would otherwise
        // silently truncate them.
        if (result.bitLength() > 63) {
            throw ArithmeticException("El importe supera el rango permitido.")
        }
        return result.toLong()
    }
}
