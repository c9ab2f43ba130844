/*
 * Builds ready-to-open email and chat links that carry a prefilled Spanish message, alongside
 * constants for display.
 */
package com.elrovik.micontabilidad

import java.net.URLEncoder

object DeveloperContact {
    const val company = "Acme Software"
    const val email = "contacto@acme-software.example"
    const val whatsappDisplay = "+52 55 0000 0000"
    private const val message =
        "Hola, conocí Acme Software a través de Mi Contabilidad y me interesa desarrollar una aplicación o producto."

    /**
     * URLEncoder produces form encoding, where spaces become '+'. A literal plus is already
     * encoded as %2B, so this swap only turns spaces into %20.
     */
    private fun String.encoded() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    fun emailUri(): String {
        val subject = "Consulta sobre desarrollo de software".encoded()
        return "mailto:$email?subject=$subject&body=${message.encoded()}"
    }

    fun whatsappUri(): String = "https://wa.me/525500000000?text=${message.encoded()}"
}
