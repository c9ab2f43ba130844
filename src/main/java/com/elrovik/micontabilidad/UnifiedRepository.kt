/*
 * Keeps financial movements, recurring plans and one local profile in SQLite, with each row
 * holding only an encrypted JSON payload whose associated data names its table and row id. Every
 * write goes through transaction, which decrypts all three tables with verifyReadable before
 * running its action and committing. Reads decrypt a whole table and map the JSON back to domain
 * objects. The open helper enables secure_delete, creates the tables at version 2, migrates a
 * version 1 plaintext movimientos table, and re-checks every table on each open.
 */
package com.elrovik.micontabilidad

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import java.time.LocalDate
import org.json.JSONObject

class UnifiedRepository(
    context: Context,
    name: String = "movimientos.db",
) : Closeable {
    private val codec = SecureCodec()
    private val helper = object : SQLiteOpenHelper(context.applicationContext, name, null, 2) {
        override fun onConfigure(db: SQLiteDatabase) {
            db.rawQuery("PRAGMA secure_delete=ON", null).use { check(it.moveToFirst() && it.getInt(0) == 1) }
        }
        override fun onCreate(db: SQLiteDatabase) = createTables(db)
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only the 1 to 2 upgrade is accepted; any other version pair throws.
            check(oldVersion == 1 && newVersion == 2) { "La versión del almacenamiento no es compatible." }
            migrate(db)
        }
        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            // Every row is decrypted and parsed on open, so an unreadable row makes opening fail.
            verifyReadable(db)
        }
    }

    internal fun createTables(db: SQLiteDatabase) {
        listOf("secure_movements", "secure_plans", "secure_profile").forEach { table ->
            db.execSQL("CREATE TABLE $table (id INTEGER PRIMARY KEY AUTOINCREMENT, payload BLOB NOT NULL)")
        }
    }

    /**
     * For example, table secure_plans and id 7 give "finance:v2:secure_plans:7", so a payload
     * copied to another id or table is decrypted with different associated data.
     */
    private fun aad(table: String, id: Long) = "finance:v2:$table:$id".toByteArray(Charsets.UTF_8)
    private fun encrypted(table: String, id: Long, value: JSONObject) =
        ContentValues().apply { put("payload", codec.encrypt(value.toString().toByteArray(Charsets.UTF_8), aad(table, id))) }

    /**
     * Rows come back in ascending id order; any decryption or JSON error propagates and aborts the
     * whole read.
     */
    private fun records(db: SQLiteDatabase, table: String): List<Pair<Long, JSONObject>> =
        db.query(table, arrayOf("id", "payload"), null, null, null, null, "id ASC").use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val json = String(codec.decrypt(cursor.getBlob(1), aad(table, id)), Charsets.UTF_8)
                    add(id to JSONObject(json))
                }
            }
        }

    // The row id is bound into the AAD, so the payload can only be encrypted once the id is assigned.
    private fun insert(db: SQLiteDatabase, table: String, value: JSONObject): Long {
        // The empty blob only satisfies NOT NULL; replace overwrites it within the caller's
        // transaction.
        val id = db.insertOrThrow(table, null, ContentValues().apply { put("payload", ByteArray(0)) })
        replace(db, table, id, value)
        return id
    }

    private fun replace(db: SQLiteDatabase, table: String, id: Long, value: JSONObject) {
        // The update must touch exactly one row, otherwise check throws.
        check(db.update(table, encrypted(table, id, value), "id=?", arrayOf(id.toString())) == 1) { "No se pudo actualizar el registro." }
    }

    /**
     * If verifyReadable or the action throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back every change.
     */
    private fun <T> transaction(action: (SQLiteDatabase) -> T): T {
        val db = helper.writableDatabase
        db.beginTransaction()
        return try {
            verifyReadable(db)
            action(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    private fun movementJson(value: StoredMovement) = JSONObject().apply {
        put("concepto", value.row.concepto)
        put("centavos", value.row.centavos)
        put("tipo", value.row.tipo.name)
        put("categoria", value.row.categoria)
        put("origenDestino", value.row.origenDestino)
        put("fecha", value.row.fecha)
        put("notas", value.row.notas)
        put("kind", value.kind.name)
        // Nulls are written as JSONObject.NULL so the key exists and isNull reads it back as null.
        put("planId", value.planId ?: JSONObject.NULL)
        put("occurrenceDate", value.occurrenceDate?.toString() ?: JSONObject.NULL)
    }

    /**
     * The id comes from the row itself, not the JSON, which is why insert and migrate encrypt
     * against the final id.
     */
    private fun readMovements(db: SQLiteDatabase) = records(db, "secure_movements").map { (id, json) ->
        StoredMovement(
            row = Movimiento(
                json.getString("concepto"), json.getLong("centavos"), Tipo.valueOf(json.getString("tipo")),
                json.getString("categoria"), json.getString("origenDestino"), json.getString("fecha"), json.getString("notas"), id,
            ),
            kind = CashKind.valueOf(json.getString("kind")),
            planId = if (json.isNull("planId")) null else json.getLong("planId"),
            occurrenceDate = if (json.isNull("occurrenceDate")) null else LocalDate.parse(json.getString("occurrenceDate")),
        )
    }

    private fun planJson(plan: FinancialPlan) = JSONObject().apply {
        put("title", plan.title)
        put("amount", plan.amount)
        put("type", plan.type.name)
        put("kind", plan.kind.name)
        put("firstDate", plan.firstDate.toString())
        put("recurrence", plan.recurrence.name)
        put("enabled", plan.enabled)
    }

    private fun readPlans(db: SQLiteDatabase) = records(db, "secure_plans").map { (id, json) ->
        FinancialPlan(
            id, json.getString("title"), json.getLong("amount"), Tipo.valueOf(json.getString("type")),
            CashKind.valueOf(json.getString("kind")), LocalDate.parse(json.getString("firstDate")),
            Recurrence.valueOf(json.getString("recurrence")), json.getBoolean("enabled"),
        )
    }

    private fun readProfile(db: SQLiteDatabase): LocalProfile? {
        val stored = records(db, "secure_profile")
        // At most one profile row may exist, and only at id 1.
        check(stored.size <= 1 && stored.all { it.first == 1L }) { "El perfil local no es válido." }
        return stored.singleOrNull()?.second?.let {
            LocalProfile(it.getString("name"), ThemeChoice.valueOf(it.getString("theme")))
        }
    }

    internal fun verifyReadable(db: SQLiteDatabase) {
        readMovements(db); readPlans(db); readProfile(db)
    }

    /**
     * Each call decrypts the full table outside any transaction.
     */
    fun movements(): List<StoredMovement> = readMovements(helper.readableDatabase)
    fun plans(): List<FinancialPlan> = readPlans(helper.readableDatabase)
    fun profile(): LocalProfile? = readProfile(helper.readableDatabase)
    fun add(row: Movimiento, kind: CashKind = CashKind.EARNED, planId: Long? = null, occurrenceDate: LocalDate? = null): Long = transaction { db ->
        row.validate()
        // This value is used only for the plan checks below; the stored row is built separately
        // from the trimmed fields.
        val value = StoredMovement(row.copy(id = 1), kind, planId, occurrenceDate).toCashEntry()
        planId?.let { id ->
            val plan = readPlans(db).firstOrNull { it.id == id } ?: throw IllegalArgumentException("El plan vinculado no existe.")
            require(value.tipo == plan.type && value.kind == plan.kind) { "El movimiento no corresponde al tipo y origen del plan." }
            // The plan is forced enabled and queried over the single day occurrenceDate, so
            // payments can still be linked to a disabled plan; a planId without an occurrenceDate
            // throws NullPointerException here.
            require(occurrences(plan.copy(enabled = true), occurrenceDate!!, occurrenceDate).isNotEmpty()) { "La fecha vinculada no corresponde al plan." }
            // Rejects a second movement for the same plan and date.
            require(readMovements(db).none { it.planId == id && it.occurrenceDate == occurrenceDate }) { "Este pago del plan ya está registrado." }
        }
        insert(
            db,
            "secure_movements",
            movementJson(StoredMovement(row.copy(concepto = row.concepto.trim(), categoria = row.categoria.trim(), origenDestino = row.origenDestino.trim(), notas = row.notas.trim()), kind, planId, occurrenceDate)),
        )
    }
    fun addPlan(plan: FinancialPlan): Long = transaction { db ->
        require(plan.amount <= MAX_CENTAVOS) { "El importe supera el máximo permitido." }
        insert(db, "secure_plans", planJson(plan))
    }

    fun setPlanEnabled(id: Long, enabled: Boolean) {
        transaction { db ->
            val plan = readPlans(db).firstOrNull { it.id == id } ?: throw IllegalArgumentException("El plan no existe.")
            // The plan is rewritten in place under its own id, which keeps the associated data
            // valid.
            replace(db, "secure_plans", id, planJson(plan.copy(enabled = enabled)))
        }
    }
    fun saveProfile(profile: LocalProfile) {
        transaction { db ->
            require(profile.name.isNotBlank()) { "Escribe tu nombre." }
            val value = JSONObject().put("name", profile.name.trim()).put("theme", profile.theme.name)
            // The first save inserts with an explicit id 1, encrypted against id 1; later saves
            // replace that row.
            if (readProfile(db) == null) db.insertOrThrow("secure_profile", null, encrypted("secure_profile", 1, value).apply { put("id", 1L) })
            else replace(db, "secure_profile", 1, value)
        }
    }

    internal fun migrate(db: SQLiteDatabase) {
        // Legacy rows are read as plaintext before the new tables exist, keeping their original
        // ids.
        val legacy = db.query("movimientos", arrayOf("id", "concepto", "centavos", "tipo", "categoria", "origen_destino", "fecha", "notas"), null, null, null, null, "id ASC").use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(Movimiento(cursor.getString(1), cursor.getLong(2), Tipo.valueOf(cursor.getString(3)), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getLong(0)))
            }
        }
        // The old sequence is read first, because ids may have been handed out and later deleted.
        val previousSequence = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name=?", arrayOf("movimientos")).use {
            if (it.moveToFirst()) it.getLong(0) else 0L
        }
        createTables(db)
        legacy.forEach { row ->
            row.validate()
            require(row.id > 0) { "El identificador del movimiento no es válido." }
            // Each row is inserted under its legacy id, so the associated data matches what
            // readMovements will use.
            db.insertOrThrow("secure_movements", null, encrypted("secure_movements", row.id, movementJson(StoredMovement(row))).apply { put("id", row.id) })
        }
        // On mismatch check throws, and because the upgrade runs inside the helper's transaction,
        // the legacy table is not dropped.
        check(readMovements(db) == legacy.map { StoredMovement(it) }) { "No se pudo verificar la migración. No se eliminaron tus datos." }
        // Keep AUTOINCREMENT from reusing ids that the legacy table already handed out.
        val restoredSequence = maxOf(previousSequence, legacy.maxOfOrNull { it.id } ?: 0L)
        // For example, a previous sequence of 12 with a highest surviving id of 9 restores 12.
        if (restoredSequence > 0) {
            val updated = db.update("sqlite_sequence", ContentValues().apply { put("seq", restoredSequence) }, "name=?", arrayOf("secure_movements"))
            // The insert covers the case where sqlite_sequence has no row for secure_movements
            // yet, such as an empty legacy table with a nonzero sequence.
            if (updated == 0) db.insertOrThrow("sqlite_sequence", null, ContentValues().apply { put("name", "secure_movements"); put("seq", restoredSequence) })
        }
        // The drop happens only after the round-trip check has passed.
        db.execSQL("DROP TABLE movimientos")
    }
    override fun close() = helper.close()
}
