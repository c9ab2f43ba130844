/*
 * Hosts the Compose UI and creates the LocalAccessGate before setContent, so MiContabilidad
 * receives it. It then forwards the resume and pause lifecycle events to the gate. Window content
 * is marked secure unless the package name ends in .verification.
 */
package com.elrovik.micontabilidad

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    private lateinit var gate: LocalAccessGate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screenshots and screen recording are blocked except in verification builds
        if (!packageName.endsWith(".verification")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        gate = LocalAccessGate(this)
        setContent { MiContabilidad(gate) }
    }

    override fun onResume() {
        super.onResume()
        if (::gate.isInitialized) gate.resume()
    }
    override fun onPause() {
        if (::gate.isInitialized) gate.pause()
        super.onPause()
    }
}
