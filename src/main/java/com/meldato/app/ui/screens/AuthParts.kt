/*
 * Small composables for the labels and icons of the auth screens, plus two suspend helpers that
 * run the login or register callback and report any problem through setError. Both helpers rethrow
 * CancellationException, so a cancelled coroutine is not shown as a form error. The login and
 * register toggles share one private PasswordToggle, but each call site keeps its own remembered
 * visibility.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldato.app.ui.readableError
import kotlinx.coroutines.CancellationException

// Labels, toggles and requests of the welcome, login and register screens (AuthScreens.kt).

@Composable
internal fun WelcomeLoginLabel() = Text("Iniciar sesión", style = MaterialTheme.typography.titleMedium)

@Composable
internal fun WelcomeRegisterLabel() = Text("Crear cuenta", style = MaterialTheme.typography.titleMedium)

@Composable
internal fun LoginGoRegisterLabel() = Text("¿No tenés cuenta? Creá una")

@Composable
internal fun RegisterGoLoginLabel() = Text("¿Ya tenés cuenta? Iniciá sesión")

@Composable
internal fun AuthTopBarTitle() = Text("Murmurapp")

@Composable
internal fun BackNavigationIcon(onBack: () -> Unit) {
    // "Atrás" is the icon's content description, which accessibility services read out.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás") }
}

/** Ruedita mientras la acción corre; si no, el texto del botón. */
@Composable
internal fun ActionButtonLabel(busy: Boolean, scheme: ColorScheme, label: String) {
    // The spinner is tinted onPrimary, so it draws in the label's colour and can replace the text
    // without the button changing size.
    if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = scheme.onPrimary, strokeWidth = 2.dp)
    else Text(label, style = MaterialTheme.typography.titleMedium)
}

/**
 * Wraps the same PasswordToggle as RegisterPasswordToggle, but its state is separate from the
 * register toggle's.
 */
@Composable
internal fun LoginPasswordToggle(onToggle: (Boolean) -> Unit) = PasswordToggle(onToggle)

@Composable
internal fun RegisterPasswordToggle(onToggle: (Boolean) -> Unit) = PasswordToggle(onToggle)

/** Keeps its own shown/hidden state, since the caller hands over only the setter. */
@Composable
private fun PasswordToggle(onToggle: (Boolean) -> Unit) {
    // Starts hidden, and remember resets it to hidden whenever the toggle leaves composition.
    var visible by remember { mutableStateOf(false) }
    // The flag is flipped before onToggle runs, so the callback gets the new value: the first tap
    // passes true.
    IconButton(onClick = { visible = !visible; onToggle(visible) }) {
        // The icon shows the action a tap will take, so VisibilityOff with "Ocultar contraseña"
        // appears while the password is visible.
        Icon(if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            if (visible) "Ocultar contraseña" else "Mostrar contraseña")
    }
}

/** Entra con usuario y contraseña; un fallo queda escrito en el formulario. */
internal suspend fun loginRequest(
    onLogin: suspend (String, String) -> Unit,
    setError: (String?) -> Unit,
    user: String,
    password: String,
) {
    // Clears any earlier message before the attempt, so a stale error does not stay up while the
    // request runs.
    setError(null)
    try {
        // Only the user name is trimmed; the password is passed as typed, so leading or trailing
        // spaces count.
        onLogin(user.trim(), password)
    } catch (e: Exception) {
        // Rethrown so cancellation ends the coroutine instead of being written into the form.
        if (e is CancellationException) throw e
        setError(readableError(e))
    }
}

/** Revisa el formulario como lo describe (usuario, contraseña, repetición) y recién ahí crea la cuenta. */
internal suspend fun registerRequest(
    onRegister: suspend (String, String, String) -> Unit,
    setError: (String?) -> Unit,
    displayName: String,
    user: String,
    password: String,
    confirm: String,
) {
    // Trimmed values are both checked and sent, so " ana " registers as "ana".
    val name = displayName.trim()
    val username = user.trim()
    // The first failing rule wins; for user "ab" with a short password, only the user-name message
    // shows.
    val problem = when {
        name.isEmpty() -> "Escribí un nombre para mostrar."
        // matches needs the whole string to fit, so "ana.b" fails on the dot and "jo" fails on
        // length.
        !Regex("[A-Za-z0-9_]{3,24}").matches(username) ->
            "El usuario lleva letras, números y _, de 3 a 24 caracteres."
        // The password is not trimmed, so spaces count toward the 6 characters.
        password.length < 6 -> "La contraseña necesita al menos 6 caracteres."
        password != confirm -> "Las contraseñas no coinciden."
        else -> null
    }
    // Called even when problem is null, which clears a message left from a previous attempt.
    setError(problem)
    if (problem != null) return
    try {
        // onRegister takes (user, password, name).
        onRegister(username, password, name)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // readableError turns the exception into Spanish form text, for example a timeout into the
        // connection-cut message.
        setError(readableError(e))
    }
}
