/*
 * Drives `MainActivity` under Robolectric as a user would, one test per job. The `AndroidKeyStore`
 * provider from `stubs` is installed before each test and removed after it. Helpers find nodes by
 * visible text. Device security and biometric results are set through Robolectric shadows of
 * `KeyguardManager`, `BiometricManager` and `BiometricPrompt`. Data is seeded straight into
 * `UnifiedRepository` before unlocking. Checks read the storage back and also inspect started
 * intents, launcher aliases and sampled background pixels.
 */
package com.elrovik.micontabilidad

import android.app.Activity
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.math.BigDecimal
import java.security.Security
import java.time.LocalDate
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.AndroidKeyStoreStub

/** One test a job of shared/JOBS.md, run from MainActivity as a user runs the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppJobsTest {
    /**
     * Launches a fresh `MainActivity` for each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A single instance, so `job4` can remove it and add the same provider back.
     */
    private val keystore = AndroidKeyStoreStub()
    /**
     * A getter, because `recreate` and state moves can replace the activity instance.
     */
    private val app get() = compose.activity
    private val today = LocalDate.now()

    /**
     * Runs before the activity touches encrypted storage.
     */
    @Before
    fun installKeystore() { Security.addProvider(keystore) }

    /**
     * Removal is by name, matching how `job4` takes the provider out.
     */
    @After
    fun removeKeystore() { Security.removeProvider("AndroidKeyStore") }

    /**
     * Fails the test if no node contains the text, as a substring, within 5 seconds.
     */
    private fun await(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first because screens built on `Seccion` scroll and the node may be off-screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Replaces the field's whole text instead of appending to it.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /**
     * Makes the keyguard report a secure device and the biometric manager report whether
     * verification is possible.
     */
    private fun secureDevice(biometrics: Boolean = true) {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(biometrics)
            // Without biometrics no authenticator type is reported.
            setAuthenticatorType(if (biometrics) BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL else 0)
        }
    }

    /**
     * Waits for idle after tapping so a prompt session exists before the shadow completes it
     * successfully.
     */
    private fun unlock(awaited: String) {
        secureDevice()
        compose.onNodeWithText("Entrar").performClick()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await(awaited)
    }

    private fun repository() = UnifiedRepository(app)

    /**
     * Converts whole pesos to centavos; for example 1234 becomes 123400.
     */
    private fun movement(concepto: String, pesos: Long, tipo: Tipo, fecha: LocalDate = today) =
        Movimiento(concepto, pesos * 100, tipo, "Casa", "Banco", fecha.toString(), "")

    /** A stored profile and movements, so the app opens on Inicio. */
    private fun seed(vararg rows: Movimiento) = repository().use { repo ->
        repo.saveProfile(LocalProfile("Ana", ThemeChoice.ROSA))
        rows.forEach { repo.add(it) }
    }

    /**
     * Samples a point near the left edge at mid-height, where the background is expected to show.
     */
    private fun backgroundPixel(): Int {
        compose.waitForIdle()
        val view = app.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(2, view.height / 2)
    }

    /**
     * Launcher alias components; the style tests check which alias is enabled.
     */
    private fun alias(name: String) = ComponentName(app, "com.elrovik.micontabilidad.$name")

    @Test
    fun job1_startsLockedInRosaWithScreenshotsBlocked() {
        compose.onNodeWithText("Entrar").assertIsEnabled()
        // `FLAG_SECURE` must be set on the window before any unlock.
        assertTrue(app.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(0xFFFFF8FF.toInt(), backgroundPixel())
        app.packageManager.setComponentEnabledSetting(alias("LauncherNeon"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        compose.activityRule.scenario.recreate()
        assertEquals(0xFF14131E.toInt(), backgroundPixel())
    }

    @Test
    fun job2_unlocksWithAndroidVerification() {
        unlock("Crea tu perfil local")
    }

    @Test
    fun job2_refusalsAndExits() {
        // The device was never marked secure here, so "Entrar" leads to the setup prompt.
        compose.onNodeWithText("Entrar").performClick()
        await("Configura un bloqueo seguro")
        tap("Configurar acceso del dispositivo")
        // The setup button opens the system security settings.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        tap("Salir")
        await("Entrar")
        // A secure device without biometrics reports verification as unavailable.
        secureDevice(biometrics = false)
        compose.onNodeWithText("Entrar").performClick()
        await("La verificación de Android no está disponible")
        secureDevice()
        tap("Desbloquear con Android")
        compose.waitForIdle()
        // A single failed attempt only shows a message; the session stays open for the cancel
        // below.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        await("No se reconoció la biometría")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado")
        await("No se completó la verificación de Android")
    }

    @Test
    fun job3_pauseLocksAndHeldSuccessUnlocksOnResume() {
        seed()
        unlock("Hola, Ana")
        // Going to STARTED and back to RESUMED is a pause, which must lock the app.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        await("Entrar")
        // What was loaded is dropped, so the next unlock reads the storage again.
        repository().use { it.saveProfile(LocalProfile("Eva", ThemeChoice.ROSA)) }
        // Here the prompt succeeds while the activity is paused, and the unlock only shows after
        // resuming.
        compose.onNodeWithText("Entrar").performClick()
        compose.waitForIdle()
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // "Eva" proves the storage was read again rather than the earlier load reused.
        await("Hola, Eva")
    }

    @Test
    fun job4_failedOpeningIsRetried() {
        seed(movement("Sueldo", 100, Tipo.INGRESO))
        // Without the provider, opening the encrypted storage fails after the unlock.
        Security.removeProvider("AndroidKeyStore")
        unlock("Reintentar apertura")
        Security.addProvider(keystore)
        // Retry runs with the provider back, so the second load succeeds.
        tap("Reintentar apertura")
        await("Hola, Ana")
    }

    @Test
    fun job5_firstUseCreatesProfileAndSwitchesStyle() {
        unlock("Crea tu perfil local")
        // First use: the name and Neon are chosen in onboarding, then saved.
        type("Tu nombre", "Ana")
        tap("Neón")
        tap("Continuar con biometría")
        await("Hola, Ana")
        // The saved profile must carry the name and the chosen style.
        assertEquals(LocalProfile("Ana", ThemeChoice.NEON), repository().use { it.profile() })
        // The Neon alias must be enabled and Rosa disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias("LauncherNeon")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias("LauncherRosa")))
        assertEquals(0xFF14131E.toInt(), backgroundPixel())
    }

    @Test
    fun job6_styleChangesLaterWithoutTouchingRecords() {
        seed(movement("Sueldo", 100, Tipo.INGRESO))
        // Snapshot of the records before the style change, compared after it.
        val before = repository().use { it.movements() }
        unlock("Hola, Ana")
        compose.onNodeWithText("Más").performClick()
        tap("Neón")
        await("Perfil guardado.")
        assertEquals(0xFF14131E.toInt(), backgroundPixel())
        assertEquals(before, repository().use { it.movements() })
    }

    /**
     * Fills the remaining required fields and submits.
     */
    private fun fillMovement(concepto: String, importe: String) {
        type("Concepto", concepto)
        type("Importe", importe)
        type("Categoría", "Trabajo")
        type("Origen/Destino", "Empresa")
        tap("Guardar movimiento")
    }

    @Test
    fun job7_recordsMovementAndRefusesBadInput() {
        seed()
        unlock("Hola, Ana")
        compose.onNodeWithText("Nuevo").performClick()
        // An empty concept is refused.
        fillMovement("", "10")
        await("Revisa concepto")
        // A non-numeric amount is refused too; the earlier message is still shown.
        fillMovement("Venta", "abc")
        compose.onNodeWithText("Revisa concepto", substring = true).assertExists()
        // Chooses the loan kind before the valid submission.
        tap("Préstamo")
        type("Fecha DD/MM/AAAA", "01/12/2026")
        // "12,5" must be stored as 1250 centavos, per the assertion below.
        fillMovement("Venta", "12,5")
        await("Movimiento guardado.")
        val stored = repository().use { it.movements() }.single()
        // The expected row takes the stored id, since the id is assigned on saving.
        assertEquals(Movimiento("Venta", 1250, Tipo.INGRESO, "Trabajo", "Empresa", "2026-12-01", "", stored.row.id), stored.row)
        assertEquals(CashKind.LOAN, stored.kind)
    }

    @Test
    fun job8_listsStoredMovements() {
        seed(movement("Sueldo", 1234, Tipo.INGRESO), movement("Renta", 500, Tipo.GASTO))
        unlock("Hola, Ana")
        compose.onNodeWithText("Movimientos").performClick()
        await("${displayDate(today)} · Sueldo")
        // Amounts are shown with a thousands separator and two decimals.
        compose.onNodeWithText("Ingreso · \$1,234.00 · Casa").assertExists()
        compose.onNodeWithText("Gasto · \$500.00 · Casa").assertExists()
    }

    @Test
    fun job9_monthlySummaryOnInicioAndReportes() {
        // First day of the previous month, so the bonus falls outside this month.
        val lastMonth = today.minusMonths(1).withDayOfMonth(1)
        seed(movement("Sueldo", 1000, Tipo.INGRESO), movement("Renta", 250, Tipo.GASTO), movement("Bono", 70, Tipo.INGRESO, lastMonth))
        unlock("Hola, Ana")
        // 1000 − 250 = 750; the 70 from last month is not counted.
        compose.onNodeWithText("Saldo: \$750.00").assertExists()
        compose.onNodeWithText("Reportes").performClick()
        tap("Mes anterior")
        // The previous month holds only the 70 bonus, so income and balance are both 70.
        compose.onNodeWithText("Ingresos: \$70.00").assertExists()
        compose.onNodeWithText("Saldo: \$70.00").assertExists()
    }

    @Test
    fun job10_exportsToExcelOrDropsTheCopyWhenCancelled() {
        seed(movement("Sueldo", 1234, Tipo.INGRESO), movement("Renta", 500, Tipo.GASTO))
        unlock("Hola, Ana")
        compose.onNodeWithText("Reportes").performClick()
        tap("Exportar a Excel")
        // A cancelled picker must leave the button enabled and the copied rows dropped.
        val cancelled = shadowOf(app).nextStartedActivityForResult.intent
        shadowOf(app).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("Exportar a Excel").assertIsEnabled()
        assertNull(ViewModelProvider(app)[ExportSnapshot::class.java].rows)
        tap("Exportar a Excel")
        val picker = shadowOf(app).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        val file = File(app.cacheDir, "movimientos.xlsx")
        // The picker result points at a file in the cache directory, which is then read back.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        await("Archivo Excel exportado correctamente.")
        val rows = ReadableWorkbook(file).use { it.firstSheet.read() }
        assertEquals(listOf("Fecha", "Concepto", "Tipo", "Categoría", "Origen/Destino", "Importe", "Notas"), rows[0].map { it.text })
        assertEquals(listOf(displayDate(today), "Sueldo", "Ingreso", "Casa", "Banco"), rows[1].take(5).map { it.text })
        // `compareTo` ignores scale, so 1234.00 written from 123400 centavos equals 1234.
        assertEquals(0, rows[1].getCellAsNumber(5).get().compareTo(BigDecimal(1234)))
        assertEquals(listOf("Renta", "Gasto"), listOf(rows[2].getCellText(1), rows[2].getCellText(2)))
    }

    @Test
    fun job11_plansAreAddedToggledAndRegisteredOnce() {
        seed()
        unlock("Hola, Ana")
        compose.onNodeWithText("Plan").performClick()
        tap("Agregar plan")
        type("Título", "Renta")
        type("Importe hasta 9,999,999,999.99; sin separador de miles", "5000")
        tap("Gasto")
        tap("Guardar plan")
        await("Plan guardado.")
        val due = "Registrar pago · ${displayDate(today)}"
        compose.onNodeWithText(due).assertExists()
        // Disables the plan; the pending due entry still shows after this and is tapped next.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        await("Plan desactivado.")
        tap(due)
        await("Registrar pago del plan")
        type("Categoría", "Vivienda")
        type("Origen/Destino", "Casero")
        tap("Guardar movimiento")
        await("Movimiento guardado.")
        val plan = repository().use { it.plans() }.single()
        val stored = repository().use { it.movements() }.single()
        assertEquals(false, plan.enabled)
        // The movement records the plan id and today's occurrence.
        assertEquals(plan.id to today, stored.planId to stored.occurrenceDate)
        compose.onNodeWithText("Plan").performClick()
        compose.onNodeWithText("Planes registrados").performScrollTo()
        // Once registered, the due entry no longer appears.
        assertTrue(compose.onAllNodesWithText(due).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun job12_projectsCashToAFutureDate() {
        seed(movement("Sueldo", 1000, Tipo.INGRESO))
        // A weekly expense of 10000 centavos, or $100, starting tomorrow.
        repository().use { it.addPlan(FinancialPlan(1, "Comida", 10_000, Tipo.GASTO, CashKind.EARNED, today.plusDays(1), Recurrence.WEEKLY)) }
        unlock("Hola, Ana")
        compose.onNodeWithText("Plan").performClick()
        val target = displayDate(today.plusDays(14))
        type("Fecha futura DD/MM/AAAA", target)
        // Within 14 days the weekly expense falls on days 1 and 8: 1000 − 2 × 100 = 800.
        compose.onNodeWithText("Efectivo proyectado al $target: \$800.00").assertExists()
    }

    @Test
    fun job13_weeklyDiagnosisWarnsOfOverspending() {
        seed(movement("Sueldo", 1000, Tipo.INGRESO), movement("Viaje", 1500, Tipo.GASTO))
        unlock("Hola, Ana")
        compose.onNodeWithText("Plan").performClick()
        compose.onNodeWithText("Ingresos ganados reales: \$1,000.00").performScrollTo()
        compose.onNodeWithText("Gastos reales: \$1,500.00").assertExists()
        // Spending 1500 against 1000 earned gives the 500 overspending warning.
        compose.onNodeWithText("Esta semana gastaste \$500.00 más", substring = true).assertExists()
    }

    @Test
    fun job14_contactsTheDeveloperOrSaysNoAppCanOpenIt() {
        seed()
        unlock("Hola, Ana")
        compose.onNodeWithText("Más").performClick()
        // Scrolls to the contact card on Más.
        compose.onNodeWithText("contacto@acme-software.example").performScrollTo()
        compose.onNodeWithText("WhatsApp +52 55 0000 0000").assertExists()
        tap("Correo")
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().startsWith("mailto:${DeveloperContact.email}"))
        // From here, starting an activity that no installed app resolves fails, so the WhatsApp
        // tap finds no handler.
        shadowOf(app.application).checkActivities(true)
        tap("WhatsApp")
        await("No hay WhatsApp ni un navegador disponible")
    }

    @Test
    fun job15_closingTheSessionLocksAndForgets() {
        seed()
        unlock("Hola, Ana")
        compose.onNodeWithText("Más").performClick()
        tap("Cerrar sesión")
        await("Entrar")
        // Closing the session must return to "Entrar" and leave no greeting on screen.
        assertTrue(compose.onAllNodesWithText("Hola, Ana").fetchSemanticsNodes().isEmpty())
    }
}
