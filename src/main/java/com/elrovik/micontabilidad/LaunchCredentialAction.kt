/*
 * Exposes the gate's launchCredential call as a no-argument function value.
 */
package com.elrovik.micontabilidad

internal class LaunchCredentialAction(private val gate: LocalAccessGate) : () -> Unit {
    override fun invoke() = gate.launchCredential()
}
