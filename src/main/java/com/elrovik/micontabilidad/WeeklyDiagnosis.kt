/*
 * Holds one week's cash figures between weekStart and weekEnd, plus reference income and two
 * flags, as an immutable record.
 */
package com.elrovik.micontabilidad

import java.time.LocalDate

data class WeeklyDiagnosis(
    val weekStart: LocalDate,
    val weekEnd: LocalDate,
    val currentCash: Long,
    val actualEarned: Long,
    val actualSpent: Long,
    val actualNet: Long,
    val referenceIncome: Long,
    val remainingReference: Long,
    val consumesAccumulated: Boolean,
    val loanFunding: Boolean
)
