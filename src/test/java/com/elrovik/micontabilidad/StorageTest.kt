/*
 * Runs the encrypted repositories under Robolectric. The AndroidKeyStoreStub provider is
 * registered before each test and removed after, so SecureCodec finds an "AndroidKeyStore". Tests
 * write through MovimientoRepository or UnifiedRepository and close it with use. They then change
 * rows directly through database(), on the same movimientos.db file, and check what the next open
 * or call does.
 */
package com.elrovik.micontabilidad

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.security.GeneralSecurityException
import java.security.Security
import java.time.LocalDate
import javax.crypto.AEADBadTagException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStub

/** The encrypted storage: the version 1 upgrade, its refusals, and the codec under it. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val day = LocalDate.of(2024, 3, 4)

    @Before
    fun installKeystore() { Security.addProvider(AndroidKeyStoreStub()) }

    /**
     * Each stub instance keeps its keys in its own map, so removing it stops keys from carrying
     * into the next test.
     */
    @After
    fun removeKeystore() { Security.removeProvider("AndroidKeyStore") }

    private fun row(concepto: String, tipo: Tipo = Tipo.GASTO) =
        Movimiento(concepto, 500_00, tipo, "Casa", "Banco", day.toString(), "nota")

    private fun database() = SQLiteDatabase.openDatabase(context.getDatabasePath("movimientos.db").path, null, SQLiteDatabase.OPEN_READWRITE)

    @Test
    fun job16_upgradesVersionOneKeepingIds() {
        val legacy = MovimientoRepository(context).use { repo ->
            listOf("Renta", "Luz", "Agua").forEach { repo.insert(row(it)) }
            repo.list()
        }
        // Deleting the highest id leaves the largest stored id at 2. The 4 expected below shows
        // the next id is not worked out again from the remaining rows.
        database().use { it.execSQL("DELETE FROM movimientos WHERE id = 3") }
        UnifiedRepository(context).use { repo ->
            assertEquals(legacy.take(2).map { StoredMovement(it) }, repo.movements())
            // Id 3 was handed out by version 1, so it is not given again.
            assertEquals(4L, repo.add(row("Gas")))
        }
    }

    @Test
    fun planLinks_refuseRepeatedDatesOtherTypesAndOffDates() {
        UnifiedRepository(context).use { repo ->
            val id = repo.addPlan(FinancialPlan(1, "Renta", 500_00, Tipo.GASTO, CashKind.EARNED, day, Recurrence.MONTHLY))
            repo.add(row("Renta"), CashKind.EARNED, id, day)
            // Linking a second payment to the same plan and occurrence date is refused.
            assertThrows(IllegalArgumentException::class.java) { repo.add(row("Renta"), CashKind.EARNED, id, day) }
            // An income row against an expense plan is refused, even on a real next occurrence.
            assertThrows(IllegalArgumentException::class.java) { repo.add(row("Renta", Tipo.INGRESO), CashKind.EARNED, id, day.plusMonths(1)) }
            // Four days after the first date is not an occurrence of this monthly plan, so it is
            // refused.
            assertThrows(IllegalArgumentException::class.java) { repo.add(row("Renta"), CashKind.EARNED, id, day.plusDays(3)) }
            assertEquals(listOf(id to day), repo.movements().map { it.planId to it.occurrenceDate })
        }
    }

    @Test
    fun tamperedPayloadMakesOpeningFail() {
        UnifiedRepository(context).use { repo ->
            repo.saveProfile(LocalProfile("Ana", ThemeChoice.ROSA))
            repo.add(row("Renta"))
        }
        // A valid payload moved to another table no longer decrypts there.
        database().use { it.execSQL("UPDATE secure_movements SET payload = (SELECT payload FROM secure_profile)") }
        // The assertion wraps both opening and movements(), so the failure may come from either
        // one.
        assertThrows(GeneralSecurityException::class.java) { UnifiedRepository(context).use { it.movements() } }
    }

    @Test
    fun secureCodec_needsTheSameAssociatedDataAndTheKey() {
        val sealed = SecureCodec().encrypt("hola".toByteArray(), "a".toByteArray())
        assertEquals("hola", String(SecureCodec().decrypt(sealed, "a".toByteArray())))
        // The same key with different associated data fails authentication.
        assertThrows(AEADBadTagException::class.java) { SecureCodec().decrypt(sealed, "b".toByteArray()) }
        Security.removeProvider("AndroidKeyStore")
        // A new stub instance starts with an empty key map, so the key that sealed the data is
        // gone. The test expects IllegalStateException rather than a new key.
        Security.addProvider(AndroidKeyStoreStub())
        assertThrows(IllegalStateException::class.java) { SecureCodec().decrypt(sealed, "a".toByteArray()) }
    }
}
