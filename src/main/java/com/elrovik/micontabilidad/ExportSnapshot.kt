package com.elrovik.micontabilidad

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/**
 * Caches de la pantalla de exportación que deben sobrevivir a cambios de
 * configuración (giro de pantalla).
 */
class ExportSnapshot : ViewModel() {
    /**
     * Plain field, so changing it doesn't trigger recomposition.
     */
    var rows: List<Movimiento>? = null
        internal set
    /**
     * Compose state, so readers recompose when it changes.
     */
    internal var link by mutableStateOf<PlanLink?>(null)
}
