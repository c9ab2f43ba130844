/*
 * Wraps the gate's authenticate call as a no-argument function value.
 */
package com.elrovik.micontabilidad

internal class AuthenticateAction(private val gate: LocalAccessGate) : () -> Unit {
    override fun invoke() = gate.authenticate()
}
