package com.elrovik.micontabilidad

import java.io.OutputStream
import java.math.BigDecimal
import java.time.LocalDate
import org.dhatim.fastexcel.Workbook

object ExcelExporter {
    /**
     * Writes an .xlsx workbook: a header row, then one row per movement with its amount as a
     * number in pesos. The stream is left open for the caller to close.
     */
    fun write(output: OutputStream, rows: List<Movimiento>) {
        val workbook = Workbook(output, "Mi Contabilidad", "1.0")
        val sheet = workbook.newWorksheet("Movimientos")
        listOf("Fecha", "Concepto", "Tipo", "Categoría", "Origen/Destino", "Importe", "Notas")
            .forEachIndexed { column, title -> sheet.value(0, column, title) }
        rows.forEachIndexed { index, row ->
            val line = index + 1
            sheet.value(line, 0, displayDate(LocalDate.parse(row.fecha)))
            sheet.value(line, 1, row.concepto)
            sheet.value(line, 2, if (row.tipo == Tipo.INGRESO) "Ingreso" else "Gasto")
            sheet.value(line, 3, row.categoria)
            sheet.value(line, 4, row.origenDestino)
            sheet.value(line, 5, BigDecimal.valueOf(row.centavos, 2))
            sheet.value(line, 6, row.notas)
        }
        workbook.finish()
    }
}
