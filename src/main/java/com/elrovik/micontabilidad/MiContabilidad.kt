/*
 * Builds the whole app screen: it holds the unlocked data, the current screen, the status message
 * and a busy flag in remembered states, and keeps the export copy and pending plan link in an
 * `ExportSnapshot` view model. Every storage access goes through `leer`, which opens
 * `UnifiedRepository`, applies an optional write and reads movements, plans and profile back.
 * `mostrar` then copies that read-back into the states. A `LaunchedEffect` keyed on the gate's
 * unlock state loads the data after an unlock and forgets it on a lock. Later writes run through
 * the local `storage` helper on the IO dispatcher, and their results are applied back on the main
 * thread. Which panel shows is chosen in a fixed order: welcome, access panel, onboarding, then
 * the tabbed main screen.
 */
package com.elrovik.micontabilidad

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Profile shown while nothing is loaded; `mostrar` substitutes it whenever the storage returns no
 * profile.
 */
private val sinPerfil = LocalProfile("", ThemeChoice.ROSA)

/**
 * Order of the triple: stored movements, plans, then the stored profile, which is null when none
 * has been saved yet.
 */
private typealias Almacen = Triple<List<StoredMovement>, List<FinancialPlan>, LocalProfile?>

// One storage operation: an optional write, then everything stored is read back.
private fun leer(appContext: Context, write: (UnifiedRepository) -> Unit = {}): Almacen =
    UnifiedRepository(appContext).use { write(it); Triple(it.movements(), it.plans(), it.profile()) }

/**
 * Copies one read-back into the three states, so the screens always show exactly what the last
 * storage operation read.
 */
private fun mostrar(
    data: Almacen, storedState: MutableState<List<StoredMovement>>, plansState: MutableState<List<FinancialPlan>>,
    profileState: MutableState<LocalProfile>
) {
    storedState.value = data.first
    plansState.value = data.second
    profileState.value = data.third ?: sinPerfil
}

// Drops what was read from the storage, so the next unlock reads it again.
private fun olvidar(
    storedState: MutableState<List<StoredMovement>>, plansState: MutableState<List<FinancialPlan>>,
    profileState: MutableState<LocalProfile>, loadedState: MutableState<Boolean>, errorCargaState: MutableState<Boolean>
) {
    // Clearing reuses `mostrar` with an empty read-back, which also puts the profile back to
    // `sinPerfil`.
    mostrar(Triple(emptyList(), emptyList(), null), storedState, plansState, profileState)
    // Both flags back to false re-arm the load branch of the `LaunchedEffect`, so the next unlock
    // reads the storage again.
    loadedState.value = false
    errorCargaState.value = false
}

/**
 * Locks the gate first, then drops the export copy and plan link, forgets loaded data, clears the
 * message and returns to Inicio. The next unlock therefore starts from a fresh read.
 */
internal fun closeSession(
    gate: LocalAccessGate, exportState: ExportSnapshot,
    storedState: MutableState<List<StoredMovement>>, plansState: MutableState<List<FinancialPlan>>,
    profileState: MutableState<LocalProfile>, loadedState: MutableState<Boolean>,
    errorCargaState: MutableState<Boolean>, mensajeState: MutableState<String>,
    pantallaState: MutableState<Pantalla>
) {
    gate.logout()
    // Drops the movements copied for a pending export.
    exportState.rows = null
    exportState.link = null
    olvidar(storedState, plansState, profileState, loadedState, errorCargaState)
    mensajeState.value = ""
    pantallaState.value = Pantalla.INICIO
}

/**
 * Saves a profile and reads everything back in one repository session, on the caller's thread. On
 * success it applies the profile's theme. On failure it ends the whole session.
 */
internal fun changeProfile(
    gate: LocalAccessGate, profileState: MutableState<LocalProfile>,
    appContext: Context, publicThemeState: MutableState<ThemeChoice>,
    exportState: ExportSnapshot, storedState: MutableState<List<StoredMovement>>,
    plansState: MutableState<List<FinancialPlan>>, loadedState: MutableState<Boolean>,
    errorCargaState: MutableState<Boolean>, mensajeState: MutableState<String>,
    pantallaState: MutableState<Pantalla>, profile: LocalProfile
) {
    // `runCatching` turns any failure while opening, saving or reading into the failure branch
    // below.
    runCatching { leer(appContext) { it.saveProfile(profile) } }
        .onSuccess { data ->
            mostrar(data, storedState, plansState, profileState)
            // This state feeds the root `MaterialTheme`, so the new style shows at once; the
            // launcher style follows on the next line.
            publicThemeState.value = profile.theme
            applyLauncherTheme(appContext, profile.theme)
            // Only the first save, made from onboarding, moves to Inicio; a style change from Más
            // keeps the user on Más.
            if (pantallaState.value == Pantalla.BIENVENIDA) pantallaState.value = Pantalla.INICIO
            mensajeState.value = "Perfil guardado."
        }
        .onFailure {
            // `closeSession` clears the message, so the failure text is written after it.
            closeSession(gate, exportState, storedState, plansState, profileState, loadedState, errorCargaState, mensajeState, pantallaState)
            // `trim` drops the trailing space when the exception has no message.
            mensajeState.value = "No se pudo guardar tu perfil. ${it.message ?: ""}".trim()
        }
}

/**
 * Root composable. Its states use `remember`, so they are lost when the activity is recreated, and
 * the load effect fills them again after the next unlock.
 */
@Composable
fun MiContabilidad(gate: LocalAccessGate) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Obtained through `viewModel()`, so the export copy and plan link outlive an activity
    // recreation while the remembered states do not.
    val exportState: ExportSnapshot = viewModel()
    val storedState = remember { mutableStateOf(emptyList<StoredMovement>()) }
    val plansState = remember { mutableStateOf(emptyList<FinancialPlan>()) }
    val profileState = remember { mutableStateOf(sinPerfil) }
    // Seeded from the launcher style, so the locked screen already uses the style chosen earlier,
    // before any profile is read.
    val publicThemeState = remember { mutableStateOf(launcherTheme(context)) }
    val loadedState = remember { mutableStateOf(false) }
    val errorCargaState = remember { mutableStateOf(false) }
    val mensajeState = remember { mutableStateOf("") }
    val pantallaState = remember { mutableStateOf(Pantalla.INICIO) }
    // True while a write or an export runs; the screens receive `!ocupado` to disable their
    // controls.
    val ocupadoState = remember { mutableStateOf(false) }
    // This scope and the effect below come back to the main thread after their IO work, for the
    // state writes that follow it; a test's effect host would go on in the IO thread, beside the
    // main thread's frames.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val closeHandler = CloseSessionHandler(gate, exportState, storedState, plansState, profileState, loadedState, errorCargaState, mensajeState, pantallaState)
    val profileHandler = ChangeProfileHandler(gate, profileState, appContext, publicThemeState, exportState, storedState, plansState, loadedState, errorCargaState, mensajeState, pantallaState)

    // Registered at the root, so a file chosen while a pause locked the app still receives the
    // copy that was authorized before the picker opened.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { uri ->
        if (uri == null) {
            // Picker cancelled: drops the copied rows and clears the busy flag set when the export
            // was requested.
            exportState.rows = null
            ocupadoState.value = false
        } else {
            // Launched on the main-thread scope, so the `exportarExcel` call begins on the main
            // thread.
            scope.launch { exportarExcel(exportState, context, uri, mensajeState, ocupadoState) }
        }
    }

    // Sets busy, runs the write plus read-back on IO, and back on the main thread shows the
    // read-back, the `done` message, then `after`. A failure only sets the message, so `after`
    // runs only on success. Busy is cleared in both cases.
    fun storage(done: String, after: () -> Unit = {}, write: (UnifiedRepository) -> Unit) {
        ocupadoState.value = true
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { leer(appContext, write) } }
                .onSuccess { mostrar(it, storedState, plansState, profileState); mensajeState.value = done; after() }
                .onFailure { mensajeState.value = it.message ?: "No se pudo guardar." }
            ocupadoState.value = false
        }
    }

    // Read during composition and used as an effect key, so locking or unlocking restarts the
    // effect below.
    val unlocked = gate.unlocked
    // Also keyed on both flags: "retry" sets the error flag to false, which reruns the load, and
    // setting loaded to true reruns it into a no-op.
    LaunchedEffect(unlocked, loadedState.value, errorCargaState.value) {
        withContext(Dispatchers.Main) {
            if (!unlocked) {
                // A lock by pause drops what was loaded.
                if (loadedState.value || errorCargaState.value) olvidar(storedState, plansState, profileState, loadedState, errorCargaState)
            } else if (!loadedState.value && !errorCargaState.value) {
                // Any failure while opening or reading becomes a failure result instead of
                // escaping the effect.
                val result = runCatching { withContext(Dispatchers.IO) { leer(appContext) } }
                // A lock meanwhile cancels this effect, and what was read is not shown.
                ensureActive()
                result.onSuccess {
                    mostrar(it, storedState, plansState, profileState)
                    // No stored profile means first use, so onboarding is shown once loading
                    // completes.
                    if (it.third == null) pantallaState.value = Pantalla.BIENVENIDA
                    // Set last, after the data and screen are in place, because flipping it moves
                    // the UI past the access panel.
                    loadedState.value = true
                }.onFailure { errorCargaState.value = true }
            }
        }
    }

    // The style comes from `publicThemeState`, not from the loaded profile, so it applies even
    // while locked.
    val theme = publicThemeState.value
    MaterialTheme(appearanceColors(theme)) {
        CompositionLocalProvider(LocalAppearance provides theme) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Order matters: the welcome screen wins, then a lock or an unfinished load, then
                // onboarding, then the main screen.
                when {
                    gate.showWelcome -> Bienvenida(mensajeState.value, AuthenticateAction(gate))
                    // Also shown while unlocked but still loading or failed, with the load-error
                    // text replacing the gate message.
                    !unlocked || !loadedState.value -> LocalAccessPanel(
                        if (errorCargaState.value) "No se pudo abrir el almacenamiento cifrado de este teléfono." else gate.message,
                        gate.authenticating, unlocked, errorCargaState.value,
                        AuthenticateAction(gate), LaunchCredentialAction(gate), SecuritySettingsAction(gate), closeHandler,
                        onRetry = { errorCargaState.value = false }
                    )
                    // Set by the load effect when no profile exists, and left by `changeProfile`
                    // after the first save.
                    pantallaState.value == Pantalla.BIENVENIDA -> LocalOnboarding(onSave = profileHandler)
                    else -> Scaffold(
                        topBar = { if (mensajeState.value.isNotBlank()) Text(mensajeState.value, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.primary) },
                        bottomBar = {
                            NavigationBar {
                                // Tab order and labels; each item selects its screen by writing
                                // `pantallaState`.
                                listOf(
                                    Triple(Pantalla.INICIO, "Inicio", Icons.Filled.Home), Triple(Pantalla.MOVIMIENTOS, "Movimientos", Icons.Filled.List),
                                    Triple(Pantalla.NUEVO, "Nuevo", Icons.Filled.Add), Triple(Pantalla.REPORTES, "Reportes", Icons.Filled.Info),
                                    Triple(Pantalla.PLAN, "Plan", Icons.Filled.DateRange), Triple(Pantalla.MAS, "Más", Icons.Filled.Menu),
                                ).forEach { (pantalla, label, icon) ->
                                    NavigationBarItem(pantallaState.value == pantalla, { pantallaState.value = pantalla }, { Icon(icon, null) }, label = { Text(label, maxLines = 1) })
                                }
                            }
                        }
                    ) { padding ->
                        Box(Modifier.padding(padding)) {
                            // One read of the busy flag per composition, shared by every screen
                            // below.
                            val ocupado = ocupadoState.value
                            when (pantallaState.value) {
                                Pantalla.MOVIMIENTOS -> Movimientos(storedState.value)
                                // The form receives the pending plan link and reports validation
                                // errors through the top-bar message.
                                Pantalla.NUEVO -> Nuevo(exportState.link, !ocupado, { mensajeState.value = it }) { row, kind ->
                                    val link = exportState.link
                                    // The link is captured before the write, so the movement
                                    // records the plan that was pending when saved, even though
                                    // `after` then clears the link.
                                    storage("Movimiento guardado.", after = { exportState.link = null; pantallaState.value = Pantalla.MOVIMIENTOS }) {
                                        // Plan id and date are null for a movement that was not
                                        // started from a plan.
                                        it.add(row, kind, link?.plan?.id, link?.date)
                                    }
                                }
                                // The rows are copied before the picker opens, so the export
                                // writes the movements present at the tap.
                                Pantalla.REPORTES -> Reportes(storedState.value, !ocupado) {
                                    exportState.rows = storedState.value.map { it.row }
                                    // Busy stays true until the picker result is handled; a cancel
                                    // clears it in the picker callback.
                                    ocupadoState.value = true
                                    picker.launch("movimientos.xlsx")
                                }
                                // "Registrar" stores the plan and date as the pending link and
                                // switches to the form, which fills itself from that plan.
                                Pantalla.PLAN -> PlanningScreen(
                                    storedState.value, plansState.value, !ocupado,
                                    onAdd = { plan -> storage("Plan guardado.") { it.addPlan(plan) } },
                                    onToggle = { id, enabled -> storage(if (enabled) "Plan activado." else "Plan desactivado.") { it.setPlanEnabled(id, enabled) } },
                                    onRegister = { plan, date -> exportState.link = PlanLink(plan, date); pantallaState.value = Pantalla.NUEVO }
                                )
                                // The profile screen; each control here works on the currently
                                // loaded profile.
                                Pantalla.MAS -> Seccion(titulo = "Tu perfil local") {
                                    val profile = profileState.value
                                    Text("Nombre: ${profile.name}")
                                    Text("Estilo de la app")
                                    // Keeps the name and changes only the theme, saved through the
                                    // same handler that onboarding uses.
                                    ThemeSelector(profile.theme, !ocupado) { profileHandler(profile.copy(theme = it)) }
                                    Button(CloseSessionAction(gate, exportState, storedState, plansState, profileState, loadedState, errorCargaState, mensajeState, pantallaState)) { Text("Cerrar sesión") }
                                    DeveloperContactCard()
                                }
                                else -> Seccion(titulo = "Hola, ${profileState.value.name}") {
                                    // Any screen not matched above, Inicio included, shows the
                                    // greeting and this month's summary.
                                    Image(painterResource(R.drawable.welcome_personal), null, Modifier.size(96.dp))
                                    // `YearMonth.now()` is read on each composition, so the
                                    // summary follows the current month.
                                    ResumenMes(storedState.value, YearMonth.now())
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Scrollable column with a title and spaced content; every screen built on it scrolls as a whole.
 */
@Composable
private fun Seccion(titulo: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(titulo, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

/**
 * Pre-unlock screen; a message from the gate, such as a verification result, shows above the
 * button.
 */
@Composable
private fun Bienvenida(mensaje: String, onEnter: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.welcome_illustration), null, Modifier.size(160.dp, 120.dp))
        Text("Mi Contabilidad", style = MaterialTheme.typography.headlineMedium)
        Text("Tus finanzas personales, cifradas y guardadas solo en este teléfono.", textAlign = TextAlign.Center)
        if (mensaje.isNotBlank()) Text(mensaje, color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center)
        Button(onEnter) { Text("Entrar") }
    }
}

/**
 * Totals come from `resumen` over the given month. The heading is formatted in Mexican Spanish as
 * month name, "de" and year.
 */
@Composable
private fun ResumenMes(rows: List<StoredMovement>, month: YearMonth) {
    val totals = resumen(rows.map { it.row }, month)
    Text("Resumen de ${month.format(DateTimeFormatter.ofPattern("MMMM 'de' uuuu", Locale.forLanguageTag("es-MX")))}", style = MaterialTheme.typography.titleMedium)
    Text("Ingresos: ${money(totals.ingresos)}")
    Text("Gastos: ${money(totals.gastos)}")
    Text("Saldo: ${money(totals.saldo)}")
}

/**
 * One card per stored movement in the given order, with a notice when the list is empty.
 */
@Composable
private fun Movimientos(rows: List<StoredMovement>) = Seccion(titulo = "Tus movimientos") {
    if (rows.isEmpty()) Text("Todavía no registras movimientos.")
    rows.forEach { stored ->
        val row = stored.row
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${displayDate(LocalDate.parse(row.fecha))} · ${row.concepto}", style = MaterialTheme.typography.titleMedium)
                Text("${if (row.tipo == Tipo.INGRESO) "Ingreso" else "Gasto"} · ${money(row.centavos)} · ${row.categoria}")
                Text(row.origenDestino)
                // The cash-kind label is shown only for incomes, matching the form, which asks the
                // kind only for incomes.
                if (row.tipo == Tipo.INGRESO) Text(sourceLabel(stored.kind))
                if (row.notas.isNotBlank()) Text(row.notas)
            }
        }
    }
}

/**
 * Form for a new movement, or for paying a plan when a link is given.
 */
@Composable
private fun Nuevo(link: PlanLink?, enabled: Boolean, onError: (String) -> Unit, onSave: (Movimiento, CashKind) -> Unit) {
    // A plan's pending date fills the form from that plan.
    val plan = link?.plan
    // Every field is keyed on the link, so choosing a plan date resets the form to that plan's
    // values.
    var concepto by remember(link) { mutableStateOf(plan?.title ?: "") }
    // Plan amounts are in centavos; for example 500000 gives "5000.00".
    var importe by remember(link) { mutableStateOf(plan?.let { BigDecimal.valueOf(it.amount, 2).toPlainString() } ?: "") }
    var tipo by remember(link) { mutableStateOf(plan?.type ?: Tipo.INGRESO) }
    var kind by remember(link) { mutableStateOf(plan?.kind ?: CashKind.EARNED) }
    var categoria by remember(link) { mutableStateOf("") }
    var origenDestino by remember(link) { mutableStateOf("") }
    // The date field holds display text; it starts at the plan's pending date or today.
    var fecha by remember(link) { mutableStateOf(displayDate(link?.date ?: LocalDate.now())) }
    var notas by remember(link) { mutableStateOf("") }
    Seccion(titulo = if (plan == null) "Nuevo movimiento" else "Registrar pago del plan") {
        OutlinedTextField(concepto, { concepto = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Concepto") }, singleLine = true)
        OutlinedTextField(importe, { importe = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Importe") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        // One chip per `Tipo` entry; exactly one is selected.
        Row { Tipo.entries.forEach { t -> FilterChip(tipo == t, { tipo = t }, label = { Text(if (t == Tipo.INGRESO) "Ingreso" else "Gasto") }, enabled = enabled) } }
        // The kind choice appears only for incomes.
        if (tipo == Tipo.INGRESO) SourceChoice(kind, enabled) { kind = it }
        OutlinedTextField(categoria, { categoria = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Categoría") }, singleLine = true)
        OutlinedTextField(origenDestino, { origenDestino = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Origen/Destino") }, singleLine = true)
        OutlinedTextField(fecha, { fecha = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Fecha DD/MM/AAAA") }, singleLine = true)
        OutlinedTextField(notas, { notas = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Notas") })
        // Any failure, whether an unparsable amount, a bad date or a failed `validate`, shows one
        // message. An expense is always saved with `CashKind.EARNED`, whatever kind was last
        // chosen.
        Button(onClick = {
            runCatching {
                // `parseCentavos` returning null becomes an exception, so a bad amount takes the
                // same failure path as the other checks.
                val centavos = parseCentavos(importe) ?: error("Importe no válido")
                // The display date is parsed and stored as its ISO-8601 text.
                Movimiento(concepto, centavos, tipo, categoria, origenDestino, parseDisplayDate(fecha).toString(), notas).apply { validate() }
            }.onSuccess { onSave(it, if (tipo == Tipo.GASTO) CashKind.EARNED else kind) }
                .onFailure { onError("Revisa concepto, importe (positivo, hasta 2 decimales), categoría, origen/destino y fecha DD/MM/AAAA.") }
        }, enabled = enabled) { Text("Guardar movimiento") }
    }
}

/**
 * Monthly report with its own month cursor, which starts at the current month each time the screen
 * is entered.
 */
@Composable
private fun Reportes(rows: List<StoredMovement>, enabled: Boolean, onExport: () -> Unit) {
    var month by remember { mutableStateOf(YearMonth.now()) }
    Seccion(titulo = "Reportes mensuales") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Months move one at a time with no limit in either direction.
            TextButton({ month = month.minusMonths(1) }) { Text("Mes anterior") }
            TextButton({ month = month.plusMonths(1) }) { Text("Mes siguiente") }
        }
        ResumenMes(rows, month)
        // Disabled while busy, so a second export cannot start before the picker returns.
        Button(onExport, enabled = enabled) { Text("Exportar a Excel") }
    }
}
