/*
 * Draws a full-screen local unlock panel in Jetpack Compose, showing the app title, a padlock icon
 * drawn on a canvas, and a card with the access controls. The caller owns all state through the
 * flags `authenticating`, `unlocked` and `error` and a `message`, and the panel only reports taps
 * through its callbacks, so every change of screen state has to come from the caller recomposing
 * with new values. While locked it offers unlock, exit and settings actions, plus a
 * device-credential action below Android R. Once unlocked it shows either a progress bar or, on
 * error, a retry button.
 */
package com.elrovik.micontabilidad

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LocalAccessPanel(
    message: String,
    authenticating: Boolean,
    unlocked: Boolean,
    error: Boolean,
    onAuthenticate: () -> Unit,
    onCredential: () -> Unit,
    onSettings: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // The gradient is applied before the safe-drawing padding, so it also paints behind the system
    // bars. Scrolling comes before the inner 24dp padding, so that padding scrolls with the
    // content and short screens can still reach every button.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(scheme.primaryContainer, scheme.background)))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start
    ) {
        Text("MI CONTABILIDAD · ACCESO LOCAL", color = scheme.primary, style = MaterialTheme.typography.labelLarge)
        Box(
            Modifier.size(112.dp).background(scheme.surface, RoundedCornerShape(32.dp)).border(1.dp, scheme.primary, RoundedCornerShape(32.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Padlock icon laid out on a 64-unit grid scaled to the canvas width
            Canvas(Modifier.size(68.dp)) {
                // Every coordinate is a unit of a 64-unit grid times `size.width / 64f`. At 68px
                // wide the stroke is 68 / 64 × 2.7 ≈ 2.87px. Only the width is used, which holds
                // because the canvas is sized square.
                val stroke = Stroke(width = size.width / 64f * 2.7f)
                // Shackle: a half circle starting at 180° and sweeping 180° over the top, inside a
                // 28-unit box whose corner is at (18, 5), so it spans x 18 to 46.
                drawArc(scheme.primary, 180f, 180f, false, Offset(18 * size.width / 64f, 5 * size.width / 64f), Size(28 * size.width / 64f, 28 * size.width / 64f), style = stroke)
                // Lock body: x 14 to 50 and y 28 to 57, with 4-unit corners.
                drawRoundRect(scheme.primary, Offset(14 * size.width / 64f, 28 * size.width / 64f), Size(36 * size.width / 64f, 29 * size.width / 64f), CornerRadius(4 * size.width / 64f), style = stroke)
                // Keyhole: a vertical line at x 32 from y 38 to 47, 3 units thick.
                drawLine(scheme.primary, Offset(32 * size.width / 64f, 38 * size.width / 64f), Offset(32 * size.width / 64f, 47 * size.width / 64f), 3 * size.width / 64f)
            }
        }
        Text("Tus finanzas,\nsolo contigo.", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Text("Verifica tu identidad con la seguridad de Android para entrar a tu perfil.")
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = scheme.surface)
        ) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Acceso seguro", style = MaterialTheme.typography.titleLarge)
                Text("Usa tu biometría o el bloqueo del dispositivo. La app no guarda huellas, PIN ni contraseñas.")
                // A blank message adds no row, so the card does not get an extra 16dp gap. When
                // `error` is set, the message takes the error color.
                if (message.isNotBlank()) {
                    Text(message, color = if (error) scheme.error else scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
                // After unlocking, the auth buttons disappear. With `unlocked` and `error` both
                // true, only a retry action remains. With `unlocked` true and `error` false, an
                // indeterminate progress bar shows instead.
                if (unlocked) {
                    if (error) Button(onRetry, Modifier.fillMaxWidth()) { Text("Reintentar apertura") }
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    // Disabled while `authenticating`, so a second tap cannot start another
                    // request until the caller clears the flag.
                    Button(
                        onClick = onAuthenticate,
                        enabled = !authenticating,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        shape = RoundedCornerShape(18.dp)
                    ) {
                        Text(if (authenticating) "Verificando con Android…" else "Desbloquear con Android")
                    }
                    // The credential button appears only on API levels below R (30). On R and
                    // later, only the main unlock button is offered.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        OutlinedButton(
                            onClick = onCredential,
                            enabled = !authenticating,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Usar PIN, patrón o contraseña")
                        }
                    }
                    // Exit and settings have no `enabled` guard, so they stay usable while
                    // `authenticating` is true.
                    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Salir") }
                    TextButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) { Text("Configurar acceso del dispositivo") }
                }
            }
        }
        Text("Android realiza la verificación. Tu información permanece bloqueada hasta que la autorices.", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
