/*
 * Packages closeSession with the gate, the export snapshot and the holders for movements, plans,
 * profile, loading, load error, message and current screen, so session closing can be handed
 * around as a plain () -> Unit. Each invocation forwards the same captured holders, so
 * closeSession acts on the live state.
 */
package com.elrovik.micontabilidad

import androidx.compose.runtime.MutableState

internal class CloseSessionAction(
    private val gate: LocalAccessGate,
    private val exportState: ExportSnapshot,
    private val storedState: MutableState<List<StoredMovement>>,
    private val plansState: MutableState<List<FinancialPlan>>,
    private val profileState: MutableState<LocalProfile>,
    private val loadedState: MutableState<Boolean>,
    private val errorCargaState: MutableState<Boolean>,
    private val mensajeState: MutableState<String>,
    private val pantallaState: MutableState<Pantalla>,
) : () -> Unit {
    override fun invoke() =
        closeSession(
            gate,
            exportState,
            storedState,
            plansState,
            profileState,
            loadedState,
            errorCargaState,
            mensajeState,
            pantallaState,
        )
}
