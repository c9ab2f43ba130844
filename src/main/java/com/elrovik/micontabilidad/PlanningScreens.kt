/*
 * Renders the planning screen of a personal accounting app: a cash projection, a Monday-to-Sunday
 * weekly diagnosis, a form for new plans and a card per plan with its pending dates. Stored
 * movements are converted with toCashEntry and passed, with the plans, to projectCash,
 * diagnoseWeek and occurrences. Each of these calls sits inside runCatching, so a thrown exception
 * shows an error text instead of breaking the composition. Screen-local state is limited to form
 * visibility, the typed target date and the form fields. Plan changes leave only through the
 * onAdd, onToggle and onRegister callbacks, so the lists shown change only when the caller passes
 * new ones.
 */
package com.elrovik.micontabilidad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

/**
 * The value is in centavos: BigDecimal.valueOf(value, 2) sets two decimal places, so 123456
 * becomes 1234.56 before it is formatted as es-MX currency.
 */
fun money(value: Long): String = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-MX"))
    .format(BigDecimal.valueOf(value, 2))

/**
 * The when covers all four CashKind values, so adding a kind will not compile until it gets a
 * label here.
 */
fun sourceLabel(kind: CashKind) = when (kind) {
    CashKind.EARNED -> "Ingreso ganado (nómina, negocio o ventas)"
    CashKind.RESERVE -> "Fondos acumulados (ahorros o aguinaldo ya disponible)"
    CashKind.LOAN -> "Préstamo"
    CashKind.INTERNAL_TRANSFER -> "Traspaso interno"
}

/**
 * Offers only EARNED, RESERVE and LOAN, so an internal transfer cannot be picked here. If selected
 * is INTERNAL_TRANSFER, no chip is shown as selected.
 */
@Composable
fun SourceChoice(selected: CashKind, enabled: Boolean = true, onSelect: (CashKind) -> Unit) {
    Text("Origen del dinero")
    listOf(CashKind.EARNED, CashKind.RESERVE, CashKind.LOAN).forEach { kind ->
        FilterChip(selected = selected == kind, onClick = { onSelect(kind) }, label = { Text(sourceLabel(kind)) }, enabled = enabled)
    }
    Text("No registres traspasos internos como ingresos nuevos: ese dinero ya forma parte de tu saldo.", style = MaterialTheme.typography.bodySmall)
}

/**
 * Totals are taken from Monday up to today, so figures for the current week grow as days pass.
 */
@Composable
fun WeeklyPanel(rows: List<StoredMovement>, plans: List<FinancialPlan>) {
    val today = LocalDate.now()
    // Any exception, from converting a row or from diagnoseWeek, is caught here.
    val diagnosisResult = runCatching { diagnoseWeek(rows.map { it.toCashEntry() }, plans, today) }
    // Returning early hides every figure below, so no partial diagnosis is shown.
    if (diagnosisResult.isFailure) {
        Text("No se pudo calcular la semana. Revisa los importes y las fechas de tus registros.", color = MaterialTheme.colorScheme.error)
        return
    }
    // Cannot throw, because the failure case has already returned.
    val diagnosis = diagnosisResult.getOrThrow()
    Text("Semana de lunes a domingo: ${displayDate(diagnosis.weekStart)} al ${displayDate(diagnosis.weekEnd)}", style = MaterialTheme.typography.titleMedium)
    Text("Acumulado del lunes hasta hoy (${displayDate(today)})")
    Text("Ingresos ganados reales: ${money(diagnosis.actualEarned)}")
    Text("Gastos reales: ${money(diagnosis.actualSpent)}")
    Text("Resultado real de la semana: ${money(diagnosis.actualNet)}")
    Text("Referencia de ingresos acumulada: ${money(diagnosis.referenceIncome)}")
    Text("Disponible de referencia: ${money(diagnosis.remainingReference)}")
    Text("La referencia planeada no es dinero disponible ni un ingreso garantizado.", style = MaterialTheme.typography.bodySmall)
    // The shortfall is negated for display: an actualNet of -50000 is shown as money(50000), i.e.
    // 500.00.
    if (diagnosis.actualNet < 0) Text("Esta semana gastaste ${money(-diagnosis.actualNet)} más de lo que recibiste como ingreso ganado. La diferencia se cubre con saldo acumulado o financiamiento. Considera reducir gastos o aumentar tus ingresos.", color = MaterialTheme.colorScheme.error)
    // Checked separately from actualNet, so both warnings can appear at once.
    if (diagnosis.remainingReference < 0) Text("Tus gastos también superan la referencia de ingresos planeados de esta semana. Los ingresos futuros no eliminan el déficit real.", color = MaterialTheme.colorScheme.error)
    if (diagnosis.loanFunding) Text("Recibiste dinero de un préstamo; aumenta tu efectivo, pero no tus ingresos ganados. Considera aumentar tus ingresos o reducir tus gastos; esto no significa que tu efectivo sea negativo.")
}

/**
 * enabled gates the buttons, chips and switches, but not the target-date field above the
 * projection.
 */
@Composable
fun PlanningScreen(rows: List<StoredMovement>, plans: List<FinancialPlan>, enabled: Boolean, onAdd: (FinancialPlan) -> Unit, onToggle: (Long, Boolean) -> Unit, onRegister: (FinancialPlan, LocalDate) -> Unit) {
    // The target is kept as raw text so partial typing is allowed. It starts three months from
    // today and is parsed again on each recomposition.
    var form by remember { mutableStateOf(false) }; var target by remember { mutableStateOf(displayDate(LocalDate.now().plusMonths(3))) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Plan y proyección", style = MaterialTheme.typography.headlineSmall)
        Text("Los planes son estimaciones; no se suman al efectivo actual. No incluyen intereses ni rendimientos inventados.")
        OutlinedTextField(target, { target = it }, Modifier.fillMaxWidth(), label = { Text("Fecha futura DD/MM/AAAA") }, singleLine = true)
        Text("Horizonte permitido: desde hoy hasta 10 años.")
        // Either a bad date or projectCash throwing (for example, when the date is outside the
        // horizon) leads to the single error text below.
        val projectionResult = runCatching { projectCash(rows.map { it.toCashEntry() }, plans, LocalDate.now(), parseDisplayDate(target)) }
        if (projectionResult.isSuccess) { val p = projectionResult.getOrThrow(); Text("Efectivo actual (todo el historial hasta hoy): ${money(p.currentCash)}"); Text("Resultado futuro planeado: ${money(p.futureNet)}"); Text("Efectivo proyectado al $target: ${money(p.projectedCash)}") }
        else Text("No se pudo calcular: usa una fecha válida entre hoy y los próximos 10 años. Los importes deben estar dentro del rango permitido.", color = MaterialTheme.colorScheme.error)
        WeeklyPanel(rows, plans)
        HorizontalDivider()
        // Closing the form removes PlanForm from composition, which drops its remembered fields;
        // reopening starts from the defaults.
        Button(onClick = { form = !form }, enabled = enabled) { Text(if (form) "Cerrar formulario del plan" else "Agregar plan") }
        if (form) PlanForm(enabled, onAdd)
        Text("Planes registrados", style = MaterialTheme.typography.titleLarge)
        if (plans.isEmpty()) Text("Todavía no tienes planes. Puedes seguir registrando movimientos reales sin un plan.")
        plans.forEach { plan ->
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any type other than INGRESO is labelled as a gasto.
                Text(plan.title, style = MaterialTheme.typography.titleMedium); Text("${if (plan.type == Tipo.INGRESO) "Ingreso" else "Gasto"} · ${money(plan.amount)} · ${recurrenceLabel(plan.recurrence)}"); Text("${sourceLabel(plan.kind)} · Desde ${displayDate(plan.firstDate)}")
                // The switch shows plan.enabled as passed in; it only changes after the caller
                // supplies an updated plan list.
                Row { Text("Proyectar este plan", Modifier.weight(1f)); Switch(plan.enabled, { onToggle(plan.id, it) }, enabled = enabled) }
                Text("Deshabilitar detiene las proyecciones; no modifica movimientos ni el calendario histórico.", style = MaterialTheme.typography.bodySmall)
                // copy(enabled = true) lets disabled plans still list dates. The window runs from
                // today minus 31 days to today plus 62 days. A date is dropped once a row carries
                // this plan's id and that exact occurrenceDate, so registering one removes its
                // button.
                val datesResult = runCatching { occurrences(plan.copy(enabled = true), LocalDate.now().minusDays(31), LocalDate.now().plusDays(62)).filter { d -> rows.none { it.planId == plan.id && it.occurrenceDate == d } } }
                Text("Pendientes: últimos 31 y próximos 62 días (también de planes deshabilitados).")
                // A failure here affects only this card; other plans still render.
                if (datesResult.isFailure) Text("No se pudo consultar el calendario de este plan.", color = MaterialTheme.colorScheme.error)
                else { val dates = datesResult.getOrThrow(); if (dates.isEmpty()) Text("No hay fechas pendientes en este intervalo."); dates.forEach { d -> OutlinedButton(onClick = { onRegister(plan, d) }, enabled = enabled) { Text("${if (plan.type == Tipo.INGRESO) "Registrar cobro" else "Registrar pago"} · ${displayDate(d)}") } } }
            } }
        }
    }
}
/**
 * Holds its own field state. Saving does not clear the fields, so several similar plans can be
 * entered one after another.
 */
@Composable private fun PlanForm(enabled: Boolean, onAdd: (FinancialPlan) -> Unit) {
    var title by remember { mutableStateOf("") }; var amount by remember { mutableStateOf("") }; var type by remember { mutableStateOf(Tipo.INGRESO) }; var kind by remember { mutableStateOf(CashKind.EARNED) }; var first by remember { mutableStateOf(displayDate(LocalDate.now())) }; var recurrence by remember { mutableStateOf(Recurrence.MONTHLY) }; var error by remember { mutableStateOf("") }
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Título") }, singleLine = true)
    OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Importe hasta 9,999,999,999.99; sin separador de miles") }, supportingText = { Text("Hasta 9,999,999,999.99") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
    Row { Tipo.entries.forEach { t -> FilterChip(type == t, { type = t }, label = { Text(if (t == Tipo.INGRESO) "Ingreso" else "Gasto") }, enabled = enabled) } }
    // The source chooser appears only for income; expenses are given EARNED when the plan is
    // built.
    if (type == Tipo.INGRESO) SourceChoice(kind, enabled) { kind = it }
    OutlinedTextField(first, { first = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Primera fecha DD/MM/AAAA") }, singleLine = true)
    Recurrence.entries.forEach { option -> FilterChip(recurrence == option, { recurrence = option }, label = { Text(recurrenceLabel(option)) }, enabled = enabled) }
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    // Any exception in the block ends up in onFailure, including a throw from parseDisplayDate or
    // the FinancialPlan constructor.
    Button(onClick = { runCatching {
        // error() throws an IllegalStateException with this message. That message is not shown,
        // because onFailure replaces it with the generic text.
        val centavos = parseCentavos(amount) ?: error("Escribe un importe positivo con hasta 2 decimales, sin separador de miles (máximo 9,999,999,999.99).")
        // The title is trimmed. The kind chosen earlier is ignored for GASTO, so switching from
        // income to expense cannot keep a LOAN or RESERVE kind.
        FinancialPlan(1, title.trim(), centavos, type, if (type == Tipo.GASTO) CashKind.EARNED else kind, parseDisplayDate(first), recurrence)
    }.onSuccess { error = ""; onAdd(it) }.onFailure { error = "Revisa título, importe y fecha (DD/MM/AAAA, años 0001 a 9999)." } }, enabled = enabled) { Text("Guardar plan") }
}
/**
 * An exhaustive when, like sourceLabel: a new Recurrence value needs a label here.
 */
private fun recurrenceLabel(value: Recurrence) = when (value) { Recurrence.ONCE -> "Una vez"; Recurrence.WEEKLY -> "Semanal"; Recurrence.FORTNIGHTLY -> "Cada 14 días"; Recurrence.SEMIMONTHLY -> "Quincenal (15 y fin de mes)"; Recurrence.MONTHLY -> "Mensual" }
