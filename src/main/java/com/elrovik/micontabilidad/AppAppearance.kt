/*
 * Defines the app's two visual themes and keeps the chosen theme tied to the launcher icon. A
 * ThemeChoice maps to a Material color scheme, and the current choice reaches composables through
 * a composition local. The same choice is stored as the enabled launcher activity alias:
 * applyLauncherTheme writes it and launcherTheme reads it back from the package manager. The
 * onboarding screen keeps name and theme in local state and hands a LocalProfile to its caller
 * only once the name is not blank.
 */
package com.elrovik.micontabilidad

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A static local recomposes the whole subtree below its provider when the value changes, instead
 * of tracking individual readers. Rosa is the fallback when no provider is set above.
 */
val LocalAppearance = staticCompositionLocalOf { ThemeChoice.ROSA }

// Soft accent for labels, readable on the light Rosa and the dark Neón backgrounds alike.
val AccentSoft = Color(0xFFA855B0)

/**
 * Only NEON gets the dark scheme, and every other choice gets the light one. Roles not listed here
 * keep the Material defaults for that scheme.
 */
fun appearanceColors(theme: ThemeChoice): ColorScheme = if (theme == ThemeChoice.NEON) darkColorScheme(
    primary = Color(0xFFB5A2FF),
    primaryContainer = Color(0xFF342354),
    onPrimaryContainer = Color(0xFFF3EEFF),
    secondary = Color(0xFF80A9FF),
    background = Color(0xFF14131E),
    onBackground = Color(0xFFF3EEFF),
    surface = Color(0xFF242034),
    onSurface = Color(0xFFF3EEFF),
    error = Color(0xFFFF8DA8)
) else lightColorScheme(
    primary = Color(0xFF750B87),
    primaryContainer = Color(0xFFFFDDF4),
    onPrimaryContainer = Color(0xFF281336),
    secondary = Color(0xFFCF159E),
    background = Color(0xFFFFF8FF),
    onBackground = Color(0xFF281336),
    surface = Color.White,
    onSurface = Color(0xFF281336),
    error = Color(0xFFBB0743)
)

/**
 * Only an explicit ENABLED state counts as Neon. A DEFAULT state resolves to Rosa whatever the
 * manifest declares. Any exception is caught and also gives Rosa, such as the
 * IllegalArgumentException thrown for an alias that does not exist.
 */
fun launcherTheme(context: Context): ThemeChoice = runCatching {
    // The alias name is built from MainActivity's Java package, not from the context's package
    // name, so it must match the aliases written by applyLauncherTheme.
    val alias = ComponentName(context, "${MainActivity::class.java.`package`!!.name}.LauncherNeon")
    if (context.packageManager.getComponentEnabledSetting(alias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ThemeChoice.NEON else ThemeChoice.ROSA
}.getOrElse { ThemeChoice.ROSA }

// Switches the launcher icon by enabling one activity alias and disabling the other.
fun applyLauncherTheme(context: Context, theme: ThemeChoice) {
    val manager = context.packageManager
    // Any choice other than NEON enables the Rosa alias.
    val enabled = if (theme == ThemeChoice.NEON) "LauncherNeon" else "LauncherRosa"
    val disabled = if (theme == ThemeChoice.NEON) "LauncherRosa" else "LauncherNeon"
    // The new alias is enabled before the old one is disabled. This way at least one alias stays
    // enabled between the two calls. DONT_KILL_APP keeps the running process alive through the
    // change.
    manager.setComponentEnabledSetting(
        ComponentName(context, "${MainActivity::class.java.`package`!!.name}.$enabled"),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
    manager.setComponentEnabledSetting(
        ComponentName(context, "${MainActivity::class.java.`package`!!.name}.$disabled"),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
}

@Composable
fun ThemeSelector(selected: ThemeChoice, enabled: Boolean = true, onSelect: (ThemeChoice) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Chips follow the enum's declaration order. Any entry other than NEON is labelled "Rosa".
        ThemeChoice.entries.forEach { choice ->
            FilterChip(
                selected = selected == choice,
                onClick = { onSelect(choice) },
                label = { Text(if (choice == ThemeChoice.NEON) "Neón" else "Rosa") },
                enabled = enabled
            )
        }
    }
}

@Composable
fun LocalOnboarding(onSave: (LocalProfile) -> Unit) {
    // This state is held with remember rather than rememberSaveable, so the typed name and chosen
    // theme are lost if the activity is recreated.
    var name by remember { mutableStateOf("") }
    var theme by remember { mutableStateOf(ThemeChoice.ROSA) }
    // imePadding comes before verticalScroll, so the column shrinks above the keyboard and its
    // content can still scroll into view.
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Text("Crea tu perfil local", style = MaterialTheme.typography.headlineSmall)
        Text("Tu nombre y tus datos se guardan solo en este teléfono. No hay cuenta en internet, recuperación, sincronización ni conexión con bancos. Si desinstalas la app o borras sus datos, perderás el acceso a este registro local.")
        Text("Android verifica tu biometría o el bloqueo del dispositivo. No guardamos huellas, PIN ni contraseñas. No se registra una huella en esta app.")
        OutlinedTextField(name, { name = it }, label = { Text("Tu nombre", color = AccentSoft) }, singleLine = true)
        Text("Elige un estilo. Podrás cambiarlo sin cambiar tus registros.")
        ThemeSelector(theme, onSelect = { theme = it })
        // The button is enabled only for a non-blank name, so the trimmed name is never empty. For
        // example, "  abc " is saved as "abc".
        Button({ onSave(LocalProfile(name.trim(), theme)) }, enabled = name.isNotBlank()) { Text("Continuar con biometría") }
    }
}
