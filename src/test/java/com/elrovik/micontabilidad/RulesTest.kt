/*
 * Tests the pure rule functions with JUnit: access-session token and pause handling, parsing of
 * amounts and dates, recurrence expansion, cash projection, the weekly diagnosis and the monthly
 * summary. Each test builds fresh values through the day and plan helpers, calls one rule, and
 * compares the whole result, so no state passes between tests.
 */
package com.elrovik.micontabilidad

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, one case a branch. */
class RulesTest {
    private fun day(text: String) = LocalDate.parse(text)

    /**
     * Defaults give an enabled 500_00 EARNED expense with id 1, so each case names only what it
     * changes.
     */
    private fun plan(
        recurrence: Recurrence, first: String, type: Tipo = Tipo.GASTO, kind: CashKind = CashKind.EARNED,
        amount: Long = 500_00, id: Long = 1, enabled: Boolean = true,
    ) = FinancialPlan(id, "Plan", amount, type, kind, day(first), recurrence, enabled)

    @Test
    fun accessSession_ignoresStaleTokensAndHoldsABackgroundSuccess() {
        val asking = AccessSession().resume().begin()
        val token = asking.request!!
        // A token other than the pending request, here token + 1, leaves the session exactly as it
        // was, for both success and failure.
        assertEquals(asking, asking.verified(token + 1))
        assertEquals(asking, asking.failed(token + 1))
        val paused = asking.pause()
        assertEquals(AccessPage.AUTHENTICATION, paused.page)
        // A success that arrives while paused is held and only unlocks on the next resume.
        val held = paused.verified(token)
        assertFalse(held.unlocked)
        assertTrue(held.resume().unlocked)
    }

    @Test
    fun accessSession_pauseWithoutRequestLogsOutAndRetiresOldTokens() {
        val asking = AccessSession().resume().begin()
        val token = asking.request!!
        val open = asking.verified(token)
        assertTrue(open.unlocked)
        // Pausing once unlocked, with no request pending, locks the session, so resume goes back
        // to WELCOME.
        val locked = open.pause().resume()
        assertEquals(AccessPage.WELCOME, locked.page)
        val again = locked.begin()
        // begin issues a new token, so a late success carrying the old one unlocks nothing.
        assertNotEquals(token, again.request)
        assertFalse(again.verified(token).unlocked)
    }

    @Test
    fun parseCentavos_acceptsCommaAndRefusesZeroExcessAndThirdDecimal() {
        // The comma is taken as the decimal separator, and one decimal digit is tenths: 12,5 is
        // 12.50, or 1250 centavos.
        assertEquals(1250L, parseCentavos("12,5"))
        assertEquals(MAX_CENTAVOS, parseCentavos("9999999999.99"))
        assertNull(parseCentavos("0"))
        // 10000000000 is one unit above the 9999999999.99 ceiling; the 20-digit input is too large
        // even for a Long once scaled by 100, and it too must give null.
        assertNull(parseCentavos("10000000000"))
        assertNull(parseCentavos("99999999999999999999"))
        assertNull(parseCentavos("1.234"))
    }

    @Test
    fun parseDisplayDate_refusesImpossibleDatesAndLongYears() {
        assertEquals(day("2024-02-29"), parseDisplayDate("29/02/2024"))
        // An impossible day throws, and a year wider than four digits throws
        // IllegalArgumentException, instead of either one returning null.
        assertThrows(DateTimeParseException::class.java) { parseDisplayDate("31/02/2024") }
        assertThrows(IllegalArgumentException::class.java) { parseDisplayDate("01/01/+10000") }
    }

    @Test
    fun occurrences_followEachRecurrence() {
        // A monthly plan from the 31st clamps to each month's last day yet returns to the 31st in
        // March, so every date comes from the first date and not from the previous one.
        assertEquals(
            listOf("2024-01-31", "2024-02-29", "2024-03-31", "2024-04-30").map(::day),
            occurrences(plan(Recurrence.MONTHLY, "2024-01-31"), day("2024-01-01"), day("2024-04-30")),
        )
        // Starting on Feb 1, the semimonthly dates in the window are only the 15th and the month's
        // last day, 29 in a leap year.
        assertEquals(
            listOf("2024-02-15", "2024-02-29").map(::day),
            occurrences(plan(Recurrence.SEMIMONTHLY, "2024-02-01"), day("2024-02-01"), day("2024-02-29")),
        )
        assertEquals(
            listOf("2024-03-04", "2024-03-11").map(::day),
            occurrences(plan(Recurrence.WEEKLY, "2024-03-04"), day("2024-03-01"), day("2024-03-17")),
        )
        assertEquals(
            listOf("2024-03-04", "2024-03-18").map(::day),
            occurrences(plan(Recurrence.FORTNIGHTLY, "2024-03-04"), day("2024-03-01"), day("2024-03-31")),
        )
        assertEquals(listOf(day("2024-03-04")), occurrences(plan(Recurrence.ONCE, "2024-03-04"), day("2024-03-01"), day("2024-12-31")))
        assertEquals(emptyList<LocalDate>(), occurrences(plan(Recurrence.MONTHLY, "2024-03-04", enabled = false), day("2024-03-01"), day("2024-12-31")))
    }

    @Test
    fun projectCash_countsEachOccurrenceOnceAndLeavesTransfersOut() {
        val asOf = day("2024-03-01")
        val rent = plan(Recurrence.MONTHLY, "2024-03-02")
        val transfer = plan(Recurrence.WEEKLY, "2024-03-02", Tipo.INGRESO, CashKind.INTERNAL_TRANSFER, id = 2)
        val entries = listOf(
            CashEntry(1, asOf, 1000_00, Tipo.INGRESO, CashKind.EARNED),
            // April's rent, paid early.
            CashEntry(2, asOf, 500_00, Tipo.GASTO, CashKind.EARNED, 1, day("2024-04-02")),
            CashEntry(3, asOf, 300_00, Tipo.INGRESO, CashKind.INTERNAL_TRANSFER),
        )
        // Rent falls on Mar 2 and Apr 2, but the early payment is linked to Apr 2, so only Mar 2
        // adds −500_00. Earned cash is 1000_00 − 500_00 = 500_00, and the total is 0. The 300_00
        // transfer entry and the transfer plan add nothing.
        assertEquals(CashProjection(500_00, -500_00, 0), projectCash(entries, listOf(rent, transfer), asOf, day("2024-04-30")))
        // One day past ten years from asOf is refused.
        assertThrows(IllegalArgumentException::class.java) { projectCash(entries, listOf(rent), asOf, asOf.plusYears(10).plusDays(1)) }
    }

    @Test
    fun diagnoseWeek_accruesRegularEarnedPlansAndFlagsLoansAndOverspending() {
        val wednesday = day("2024-03-06")
        val salary = plan(Recurrence.WEEKLY, "2024-01-01", Tipo.INGRESO, amount = 7000_00)
        val entries = listOf(
            // The salary's own payment counts as earned, not accrued a second time.
            CashEntry(1, day("2024-03-04"), 7000_00, Tipo.INGRESO, CashKind.EARNED, 1, day("2024-03-04")),
            CashEntry(2, day("2024-03-05"), 3500_00, Tipo.GASTO, CashKind.EARNED),
            CashEntry(3, day("2024-03-05"), 800_00, Tipo.INGRESO, CashKind.LOAN),
        )
        // Wednesday's week runs Monday Mar 4 to Sunday Mar 10. 4300_00 is 7000_00 + 800_00 −
        // 3500_00. 3000_00 matches three of seven days of the 7000_00 salary, and −500_00 is
        // 3000_00 − 3500_00. The 800_00 loan raises the last flag.
        assertEquals(
            WeeklyDiagnosis(day("2024-03-04"), day("2024-03-10"), 4300_00, 7000_00, 3500_00, 3500_00, 3000_00, -500_00, true, true),
            diagnoseWeek(entries, listOf(salary), wednesday),
        )
        // With no entries nothing is spent or borrowed, so both flags stay false.
        val quiet = diagnoseWeek(emptyList(), listOf(salary), wednesday)
        assertFalse(quiet.consumesAccumulated || quiet.loanFunding)
    }

    @Test
    fun resumen_countsOnlyTheGivenMonth() {
        fun row(tipo: Tipo, centavos: Long, fecha: String) = Movimiento("x", centavos, tipo, "c", "o", fecha, "")
        val rows = listOf(
            row(Tipo.INGRESO, 1000, "2024-03-31"), row(Tipo.GASTO, 300, "2024-03-01"),
            row(Tipo.INGRESO, 99, "2024-04-01"), row(Tipo.GASTO, 5, "2023-03-15"),
        )
        // Both March 31 and March 1 count; April 1 and March of 2023 do not, and saldo is 1000 −
        // 300.
        val march = resumen(rows, YearMonth.of(2024, 3))
        assertEquals(Resumen(1000, 300), march)
        assertEquals(700L, march.saldo)
    }
}
