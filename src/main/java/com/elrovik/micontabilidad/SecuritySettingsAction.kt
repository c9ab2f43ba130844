/*
 * Exposes the gate's securitySettings call as a no-argument function value.
 */
package com.elrovik.micontabilidad

internal class SecuritySettingsAction(private val gate: LocalAccessGate) : () -> Unit {
    override fun invoke() = gate.securitySettings()
}
