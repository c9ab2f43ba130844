/*
 * Shows a centered card crediting the developer, with two buttons that hand the contact off to
 * another app and a selectable copy of the same details. Both buttons call the local open helper,
 * which clears the shared error state, builds an implicit Intent from an action and a URI string
 * taken from DeveloperContact, and starts it. If that throws, open stores a message in error, and
 * the card shows it at the bottom on the next recomposition.
 */
package com.elrovik.micontabilidad

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DeveloperContactCard() {
    val context = LocalContext.current
    // Null means no message is shown. It is kept with remember, not rememberSaveable, so it lasts
    // across recompositions but not across a configuration change.
    var error by remember { mutableStateOf<String?>(null) }

    // Abre otra app con el contacto; si no se puede, muestra el motivo.
    fun open(
        action: String,
        uri: String,
        unavailable: String,
    ) {
        // Cleared first so that a message left by an earlier failed tap goes away once a later
        // attempt starts an activity.
        error = null
        try {
            // Uri.parse does not validate the string, so a bad URI only shows up here, when no
            // activity accepts the intent.
            context.startActivity(Intent(action, Uri.parse(uri)))
        } catch (_: ActivityNotFoundException) {
            // Each button passes its own text, so the message names the kind of app that is
            // missing and points to the matching copyable value below.
            error = unavailable
        } catch (_: SecurityException) {
            // A SecurityException gets one fixed message, whichever button was pressed.
            error = "Android no permitió abrir el contacto. Puedes copiar los datos de abajo."
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Desarrollada por Estudio Ejemplo",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "¿Tienes una idea para una app o producto? Contáctanos.",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
            )
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // ACTION_SENDTO offers only apps that handle the URI's scheme, so with no such app
                // startActivity throws ActivityNotFoundException instead of opening a chooser.
                OutlinedButton(
                    onClick = {
                        open(
                            Intent.ACTION_SENDTO,
                            DeveloperContact.emailUri(),
                            "No hay una aplicación de correo disponible. Puedes copiar la dirección de abajo.",
                        )
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Correo")
                }
                // Uses ACTION_VIEW, so any app that handles the URI can take it, and the failure
                // text names a browser as the alternative.
                OutlinedButton(
                    onClick = {
                        open(
                            Intent.ACTION_VIEW,
                            DeveloperContact.whatsappUri(),
                            "No hay WhatsApp ni un navegador disponible. Puedes copiar el número de abajo.",
                        )
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("WhatsApp")
                }
            }
            // Lets the user long-press and copy the email and number, which is the fallback every
            // error message points to.
            SelectionContainer {
                Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = DeveloperContact.email,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "WhatsApp ${DeveloperContact.whatsappDisplay}",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Text(
                text = "Abre otra app; tú decides si envías el mensaje.",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
            )
            // Appears only while error is non-null, and each tap clears it before trying again.
            error?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
