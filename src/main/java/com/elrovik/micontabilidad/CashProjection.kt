/*
 * Plain holder for the current, future-net and projected cash amounts.
 */
package com.elrovik.micontabilidad

data class CashProjection(
    val currentCash: Long,
    val futureNet: Long,
    val projectedCash: Long,
)
