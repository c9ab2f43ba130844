/*
 * Offers closeSession as a () -> Unit with the same captured gate, export snapshot and state
 * holders as CloseSessionAction. Invoke forwards them unchanged, so both objects pass identical
 * arguments when built from the same holders.
 */
package com.elrovik.micontabilidad

import androidx.compose.runtime.MutableState

internal class CloseSessionHandler(
    private val gate: LocalAccessGate, private val exportState: ExportSnapshot,
    private val storedState: MutableState<List<StoredMovement>>, private val plansState: MutableState<List<FinancialPlan>>,
    private val profileState: MutableState<LocalProfile>, private val loadedState: MutableState<Boolean>,
    private val errorCargaState: MutableState<Boolean>, private val mensajeState: MutableState<String>,
    private val pantallaState: MutableState<Pantalla>
) : () -> Unit {
    override fun invoke() {
        closeSession(gate, exportState, storedState, plansState, profileState, loadedState, errorCargaState, mensajeState, pantallaState)
    }
}
