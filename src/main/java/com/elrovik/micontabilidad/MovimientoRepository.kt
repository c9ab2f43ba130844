/*
 * Persists Movimiento rows in one SQLite table through a private SQLiteOpenHelper, which creates
 * the schema at version 1 the first time a database is opened. insert checks a row with validate,
 * trims its text fields and writes it; list reads every row back, ordered by id. Tipo is stored by
 * its enum name and rebuilt with Tipo.valueOf, and the table's CHECKs also limit centavos and
 * tipo.
 */
package com.elrovik.micontabilidad

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable

class MovimientoRepository(context: Context, name: String = "movimientos.db") : Closeable {
    private val helper = object : SQLiteOpenHelper(context.applicationContext, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""CREATE TABLE movimientos (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                concepto TEXT NOT NULL,
                centavos INTEGER NOT NULL CHECK(centavos > 0 AND centavos <= 999999999999),
                tipo TEXT NOT NULL CHECK(tipo IN ('INGRESO','GASTO')),
                categoria TEXT NOT NULL,
                origen_destino TEXT NOT NULL,
                fecha TEXT NOT NULL,
                notas TEXT NOT NULL
            )""")
        }
        // Any version change throws IllegalStateException, so raising the version past 1 makes
        // opening fail rather than drop data.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            error("Se requiere una migración no destructiva de $oldVersion a $newVersion")
    }

    /**
     * Returns the new row id. validate throws before the database is touched, and trimming comes
     * after it, so a concepto of "  pan " passes and is stored as "pan".
     */
    fun insert(row: Movimiento): Long {
        row.validate()
        return helper.writableDatabase.insertOrThrow("movimientos", null, ContentValues().apply {
            put("concepto", row.concepto.trim()); put("centavos", row.centavos)
            put("tipo", row.tipo.name); put("categoria", row.categoria.trim())
            put("origen_destino", row.origenDestino.trim()); put("fecha", row.fecha); put("notas", row.notas.trim())
        })
    }

    /**
     * The projection order fixes the cursor indexes below: column 0 is id, passed last as the
     * constructor's id.
     */
    fun list(): List<Movimiento> = helper.readableDatabase.query(
        "movimientos", arrayOf("id", "concepto", "centavos", "tipo", "categoria", "origen_destino", "fecha", "notas"),
        null, null, null, null, "id ASC"
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(
                Movimiento(cursor.getString(1), cursor.getLong(2), Tipo.valueOf(cursor.getString(3)),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getLong(0))
            )
        }
    }
    override fun close() = helper.close()
}
