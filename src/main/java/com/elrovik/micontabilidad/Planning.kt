/*
 * Works out dates, balances and a weekly summary from cash entries and financial plans. scheduled
 * decides whether a plan falls on a given day. It is used both to expand plans into occurrence
 * dates and to check that an entry linked to a plan sits on a valid date. projectCash and
 * diagnoseWeek both validate their inputs first, then total entries with exact arithmetic, so an
 * overflow throws ArithmeticException. Internal transfers are left out of every total.
 */
package com.elrovik.micontabilidad

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

internal fun validDate(date: LocalDate) {
    require(date.year in 1..9999) { "La fecha debe estar entre los años 1 y 9999." }
}

/**
 * Both dates must be valid, through may equal from, and through may be at most ten calendar years
 * after from.
 */
private fun validRange(from: LocalDate, through: LocalDate) {
    validDate(from)
    validDate(through)
    require(through >= from && through <= from.plusYears(10)) {
        "El horizonte debe ser de 0 a 10 años."
    }
}

/**
 * Days are counted from firstDate, so WEEKLY matches day 0, 7, 14 and so on. SEMIMONTHLY ignores
 * firstDate's day and matches the 15th and the month's last day. MONTHLY clamps to the month
 * length: a plan starting on day 31 matches day 30 in a 30-day month and day 28 or 29 in February.
 */
private fun scheduled(plan: FinancialPlan, date: LocalDate): Boolean {
    if (date < plan.firstDate) return false
    val elapsed = ChronoUnit.DAYS.between(plan.firstDate, date)
    return when (plan.recurrence) {
        Recurrence.ONCE -> date == plan.firstDate
        Recurrence.WEEKLY -> elapsed % 7 == 0L
        Recurrence.FORTNIGHTLY -> elapsed % 14 == 0L
        Recurrence.SEMIMONTHLY -> date.dayOfMonth == 15 || date.dayOfMonth == date.lengthOfMonth()
        Recurrence.MONTHLY -> date.dayOfMonth == minOf(
            plan.firstDate.dayOfMonth,
            date.lengthOfMonth(),
        )
    }
}

/**
 * The range is validated even for a disabled plan. Each day from the later of from and firstDate
 * is tested one by one, so the work grows with the range, which validRange caps at ten years.
 */
fun occurrences(plan: FinancialPlan, from: LocalDate, through: LocalDate): List<LocalDate> {
    validRange(from, through)
    if (!plan.enabled) return emptyList()
    return buildList {
        var day = maxOf(from, plan.firstDate)
        while (day <= through) {
            if (scheduled(plan, day)) add(day)
            day = day.plusDays(1)
        }
    }
}

/**
 * Ids must be unique among entries and among plans. A linked entry whose plan is present must fall
 * on a scheduled day and match the plan's type and kind. A link to a plan that is not in the list
 * passes unchecked. A planId with a null occurrenceDate throws NullPointerException.
 */
private fun validateInputs(entries: List<CashEntry>, plans: List<FinancialPlan>) {
    require(entries.map(CashEntry::id).toSet().size == entries.size) {
        "Hay movimientos duplicados."
    }
    require(plans.map(FinancialPlan::id).toSet().size == plans.size) { "Hay planes duplicados." }
    val plansById = plans.associateBy(FinancialPlan::id)
    entries.forEach { entry ->
        entry.planId?.let { planId ->
            plansById[planId]?.let { plan ->
                require(scheduled(plan, entry.occurrenceDate!!)) {
                    "La fecha vinculada no corresponde al plan."
                }
                require(entry.tipo == plan.type && entry.kind == plan.kind) {
                    "El movimiento no corresponde al tipo y origen del plan."
                }
            }
        }
    }
}

/**
 * Income stays positive and every other type is negated; negating Long.MIN_VALUE throws.
 */
private fun signed(amount: Long, type: Tipo): Long =
    if (type == Tipo.INGRESO) amount else Math.negateExact(amount)

/**
 * Gives the balance of all non-transfer entries dated on or before asOf, including asOf itself.
 */
private fun cash(entries: List<CashEntry>, asOf: LocalDate): Long =
    entries.filter { it.fecha <= asOf && it.kind != CashKind.INTERNAL_TRANSFER }
        .fold(0L) { total, entry -> Math.addExact(total, signed(entry.centavos, entry.tipo)) }

fun projectCash(
    entries: List<CashEntry>,
    plans: List<FinancialPlan>,
    asOf: LocalDate,
    through: LocalDate,
): CashProjection {
    validRange(asOf, through)
    validateInputs(entries, plans)
    val current = cash(entries, asOf)
    // These (planId, occurrenceDate) pairs mark plan occurrences already paid through an entry, so
    // the loop below does not add them a second time.
    val fulfilled = entries
        .filter { it.fecha <= asOf && it.planId != null }
        .map { it.planId to it.occurrenceDate }
        .toSet()
    var future = 0L
    // The projection starts the day after asOf, so a plan occurrence on asOf itself only counts
    // through its entry. When through equals asOf, future stays 0.
    if (through > asOf) {
        plans.filter { it.kind != CashKind.INTERNAL_TRANSFER }.forEach { plan ->
            occurrences(plan, asOf.plusDays(1), through).forEach { occurrence ->
                if (plan.id to occurrence !in fulfilled) {
                    future = Math.addExact(future, signed(plan.amount, plan.type))
                }
            }
        }
    }
    return CashProjection(current, future, Math.addExact(current, future))
}

/**
 * Only enabled, repeating, earned income plans are spread out over their period.
 */
private fun regularEarned(plan: FinancialPlan): Boolean =
    plan.enabled &&
        plan.type == Tipo.INGRESO &&
        plan.kind == CashKind.EARNED &&
        plan.recurrence != Recurrence.ONCE

private fun periodDays(plan: FinancialPlan, date: LocalDate): Int = when (plan.recurrence) {
    Recurrence.WEEKLY -> 7
    Recurrence.FORTNIGHTLY -> 14
    // The first half of the month is 15 days and the second half is what remains, for example 16
    // in a 31-day month and 13 in a 28-day February.
    Recurrence.SEMIMONTHLY -> if (date.dayOfMonth <= 15) 15 else date.lengthOfMonth() - 15
    Recurrence.MONTHLY -> date.lengthOfMonth()
    // diagnoseWeek never reaches this branch because regularEarned excludes ONCE plans.
    Recurrence.ONCE -> error("Un pago único no tiene devengo periódico.")
}

fun diagnoseWeek(
    entries: List<CashEntry>,
    plans: List<FinancialPlan>,
    asOf: LocalDate,
): WeeklyDiagnosis {
    validDate(asOf)
    validateInputs(entries, plans)
    // The week runs from the Monday on or before asOf to the following Sunday. Entries are only
    // counted up to asOf, so on a Wednesday just Monday to Wednesday counts.
    val start = asOf.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val end = start.plusDays(6)
    val week = entries.filter {
        it.fecha >= start && it.fecha <= asOf && it.kind != CashKind.INTERNAL_TRANSFER
    }
    val earned = week
        .filter { it.tipo == Tipo.INGRESO && it.kind == CashKind.EARNED }
        .fold(0L) { total, entry -> Math.addExact(total, entry.centavos) }
    val spent = week
        .filter { it.tipo == Tipo.GASTO }
        .fold(0L) { total, entry -> Math.addExact(total, entry.centavos) }
    val regular = plans.filter(::regularEarned)
    val accrual = Accrual()
    // Regular earned plans accrue a daily share of their amount over each period.
    regular.forEach { plan ->
        var date = maxOf(start, plan.firstDate)
        // For each day from the later of Monday and firstDate through asOf, the plan's amount is
        // added to accrual along with that day's period length.
        while (date <= asOf) {
            accrual.add(plan.amount, periodDays(plan, date))
            date = date.plusDays(1)
        }
    }
    // Earned entries linked to a regular plan are skipped, since that plan has already accrued day
    // by day. Any other earned income is added in full.
    val planIds = regular.map(FinancialPlan::id).toSet()
    week
        .filter { it.tipo == Tipo.INGRESO && it.kind == CashKind.EARNED && it.planId !in planIds }
        .forEach { accrual.add(it.centavos) }
    val estimated = accrual.cents()
    // A negative result, or earned income below spending, marks the week as overspent.
    val pendingProjection = Math.subtractExact(estimated, spent)
    // This is the whole balance through asOf, not just this week's.
    val weekCash = cash(entries, asOf)
    val loanInflow = week.any { it.kind == CashKind.LOAN && it.tipo == Tipo.INGRESO }
    val netWeek = Math.subtractExact(earned, spent)
    val overspent = pendingProjection < 0 || earned < spent
    return WeeklyDiagnosis(
        start,
        end,
        weekCash,
        earned,
        spent,
        netWeek,
        estimated,
        pendingProjection,
        overspent,
        loanInflow,
    )
}
