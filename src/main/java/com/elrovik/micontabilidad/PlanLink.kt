/*
 * Pairs a FinancialPlan with a LocalDate, compared by both values.
 */
package com.elrovik.micontabilidad

import java.time.LocalDate

data class PlanLink(val plan: FinancialPlan, val date: LocalDate)
