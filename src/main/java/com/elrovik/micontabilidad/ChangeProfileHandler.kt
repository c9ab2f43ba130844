/*
 * Adapts a profile-taking callback into a call to changeProfile, passing the gate, the application
 * context, the theme, the export snapshot and every screen-state holder captured at construction,
 * plus the chosen profile. Holding these references lets one object be passed wherever a
 * (LocalProfile) -> Unit is expected.
 */
package com.elrovik.micontabilidad

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ChangeProfileHandler(
    private val gate: LocalAccessGate, private val profileState: MutableState<LocalProfile>,
    private val appContext: Context, private val publicThemeState: MutableState<ThemeChoice>,
    private val exportState: ExportSnapshot, private val storedState: MutableState<List<StoredMovement>>,
    private val plansState: MutableState<List<FinancialPlan>>, private val loadedState: MutableState<Boolean>,
    private val errorCargaState: MutableState<Boolean>, private val mensajeState: MutableState<String>,
    private val pantallaState: MutableState<Pantalla>
) : (LocalProfile) -> Unit {
    override fun invoke(profile: LocalProfile) {
        changeProfile(gate, profileState, appContext, publicThemeState, exportState, storedState, plansState, loadedState, errorCargaState, mensajeState, pantallaState, profile)
    }
}
