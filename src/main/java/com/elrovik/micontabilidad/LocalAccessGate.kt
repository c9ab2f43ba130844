/*
 * Gates access to local data behind Android's own device verification and keeps Compose-observable
 * state for the session, the user message and in-flight requests. authenticate tries
 * BiometricPrompt, using strong biometrics plus device credential on Android 11 and later. On
 * older versions it falls back to the confirm-credential screen through launchCredential. Each
 * attempt takes a token from session.request after begin. Callbacks and activity results apply
 * only while that token is both the in-flight one and the session's pending request, so stale
 * results are dropped. registerForActivityResult runs at construction, so the gate must be created
 * before the activity is started.
 */
package com.elrovik.micontabilidad

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class LocalAccessGate(private val activity: FragmentActivity) {
    /**
     * Every change assigns a replacement value returned by an AccessSession method, so Compose
     * observes each transition.
     */
    private var session by mutableStateOf(AccessSession())
    var message by mutableStateOf("Verifica tu identidad para acceder a tu perfil local.")
        private set
    /**
     * Token of the BiometricPrompt attempt in flight, or null when there is none.
     */
    private var nativeToken by mutableStateOf<Long?>(null)
    /**
     * Token of the confirm-credential launch in flight. It is cleared on its result or when the
     * launch fails.
     */
    private var credentialToken by mutableStateOf<Long?>(null)
    /**
     * Kept so that logout can cancel an open dialog.
     */
    private var prompt: BiometricPrompt? = null
    private val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    // Results only count when they belong to the request that is still pending.
    private val credential = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val token = credentialToken
        credentialToken = null
        if (token != null && session.request == token) {
            session = if (result.resultCode == Activity.RESULT_OK) session.verified(token) else session.failed(token)
            message = if (result.resultCode == Activity.RESULT_OK) "" else "No se verificó tu identidad. Tus datos siguen bloqueados."
        }
    }

    val unlocked: Boolean get() = session.unlocked
    val showWelcome: Boolean get() = session.page == AccessPage.WELCOME
    /**
     * True while either kind of request is in flight. It stops authenticate and launchCredential
     * from starting a second attempt.
     */
    val authenticating: Boolean get() = nativeToken != null || credentialToken != null

    fun resume() { session = session.resume() }

    fun pause() { session = session.pause() }

    fun logout() {
        session = session.logout()
        message = "Verifica tu identidad para acceder a tu perfil local."
        prompt?.cancelAuthentication()
    }

    fun authenticate() {
        if (authenticating || !session.foreground || unlocked) return
        session = session.authenticationPage()
        // Without a secure lock, neither biometrics nor the credential check can run. Only the
        // page changes, and the user is pointed to Settings.
        if (!keyguard.isDeviceSecure) {
            message = "Configura un bloqueo seguro del dispositivo en Ajustes. Android registra y verifica tu huella; esta app no guarda huellas ni contraseñas."
            return
        }
        val strong = BiometricManager.Authenticators.BIOMETRIC_STRONG
        // Before Android 11, BiometricPrompt cannot combine device credential with strong
        // biometrics, so only biometrics are requested there.
        val authenticators = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) BiometricManager.Authenticators.DEVICE_CREDENTIAL or strong else strong
        val supported = BiometricManager.from(activity).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS
        // On older versions with no usable biometrics, the device lock screen is used directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !supported) {
            launchCredential()
            return
        }
        if (!supported) {
            message = "La verificación de Android no está disponible. Revisa el bloqueo del dispositivo en Ajustes e intenta de nuevo."
            return
        }
        session = session.begin()
        // If begin left no pending request, nothing is shown and no token is recorded.
        val token = session.request ?: return
        nativeToken = token
        val biometricPrompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Ignore callbacks once this attempt's token is no longer the in-flight one.
                if (nativeToken != token) return
                nativeToken = null
                prompt = null
                if (session.request == token) {
                    session = session.verified(token)
                    message = ""
                }
            }

            // A failed match leaves the dialog open, so the token stays in flight and only the
            // message changes.
            override fun onAuthenticationFailed() {
                if (nativeToken == token && session.request == token) {
                    message = "No se reconoció la biometría. Intenta de nuevo en el diálogo de Android."
                }
            }

            override fun onAuthenticationError(code: Int, text: CharSequence) {
                if (nativeToken != token) return
                nativeToken = null
                prompt = null
                if (session.request != token) return
                session = session.failed(token)
                message = "No se completó la verificación de Android. Puedes volver a intentarlo."
                // On older versions, the negative button asks for the device lock, so this chains
                // into launchCredential. nativeToken is already cleared, so the authenticating
                // guard there lets it through.
                if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    launchCredential()
                }
            }
        })
        prompt = biometricPrompt
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Desbloquear Mi Contabilidad")
            .setSubtitle("Accede a los datos guardados en este teléfono")
            .setAllowedAuthenticators(authenticators)
        // A negative button is required whenever device credential is not among the allowed
        // authenticators.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            info.setNegativeButtonText("Usar bloqueo del dispositivo")
        }
        // If the prompt cannot be shown, the in-flight state is undone so that a new attempt is
        // possible.
        runCatching { biometricPrompt.authenticate(info.build()) }.onFailure {
            nativeToken = null
            prompt = null
            session = session.failed(token)
            message = "No se pudo abrir la verificación de Android. Tus datos siguen bloqueados."
        }
    }

    fun launchCredential() {
        if (authenticating || !session.foreground || unlocked) return
        if (!keyguard.isDeviceSecure) {
            // authenticate then sets the no-secure-lock message and page.
            authenticate()
            return
        }
        val intent = keyguard.createConfirmDeviceCredentialIntent("Mi Contabilidad", "Verifica el bloqueo de este dispositivo") ?: run {
            message = "No se pudo abrir la verificación del dispositivo. Revisa Ajustes."
            return
        }
        session = session.begin()
        val token = session.request ?: return
        credentialToken = token
        // A launch failure clears the token so that the guard does not block later attempts.
        runCatching { credential.launch(intent) }.onFailure {
            credentialToken = null
            session = session.failed(token)
            message = "No se pudo abrir la verificación de Android. Tus datos siguen bloqueados."
        }
    }

    fun securitySettings() {
        // If no activity handles the intent, the message tells the user to open Settings manually.
        runCatching { activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }.onFailure {
            message = "Abre Ajustes de Android y configura un bloqueo seguro del dispositivo."
        }
    }
}
