/*
 * Writes the export snapshot's rows to a caller-chosen document as an Excel file on the IO
 * dispatcher, then reports success or failure through the message state. A missing snapshot or an
 * unopenable destination throws inside runCatching, so it ends up as the failure message.
 */
package com.elrovik.micontabilidad

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportarExcel(
    exportState: ExportSnapshot, context: Context, uri: Uri, mensajeState: MutableState<String>, ocupadoState: MutableState<Boolean>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            val rows = exportState.rows ?: error("No hay una copia autorizada para exportar")
            (context.contentResolver.openOutputStream(uri, "wt") ?: error("No se pudo abrir el destino")).use { output ->
                ExcelExporter.write(output, rows)
            }
        }
    }.onSuccess { mensajeState.value = "Archivo Excel exportado correctamente." }
        .onFailure {
            mensajeState.value =
                "No se pudo exportar. El destino puede contener un archivo incompleto; revísalo y vuelve a intentar."
        }
    // The authorized copy is discarded whatever the outcome
    exportState.rows = null
    // Runs last, after the snapshot has been dropped, so the busy flag clears only once no copy
    // remains.
    ocupadoState.value = false
}
