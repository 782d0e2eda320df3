/*
 * Builds the welcome, login and registration screens in Compose. The welcome screen shows a logo,
 * a tagline and two buttons that hand control to the caller's callbacks, in a side-by-side layout
 * in landscape and a stacked one in portrait. The login and register screens keep their field text
 * in remembered state. On the action button they launch a coroutine that passes the callback, the
 * typed values and a setter for a local error to loginRequest or registerRequest. Both screens
 * render through AuthScaffold, which stacks the title, fields, error, action button and footer in
 * one scrolling column, and each input is an AuthField. While busy is true, both the action button
 * and the footer button are disabled.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.meldato.app.R
import com.meldato.app.ui.isLandscape
import com.meldato.app.ui.theme.Msn
import com.meldato.app.ui.theme.murmurFieldColors
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Welcome
// ---------------------------------------------------------------------------

@Composable
fun WelcomeScreen(onLogin: () -> Unit, onRegister: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val landscape = isLandscape()
    // The buttons and the brand block are defined once as composable lambdas so the same content
    // can sit in either the landscape Row or the portrait Column; both are called inside Column
    // scopes, so their Spacers add vertical gaps.
    val buttons = @Composable {
        Button(
            onClick = onLogin,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = MaterialTheme.shapes.large,
            colors = ButtonDefaults.buttonColors(
                containerColor = Msn.Teal,
                contentColor = scheme.onPrimary,
            ),
        ) { WelcomeLoginLabel() }
        Spacer(Modifier.height(12.dp))
        FilledTonalButton(
            onClick = onRegister,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = MaterialTheme.shapes.large,
        ) { WelcomeRegisterLabel() }
    }
    val brand = @Composable {
        // A null contentDescription makes accessibility services skip the logo, leaving the title
        // text below to name the screen.
        Image(
            painter = painterResource(R.drawable.logo_murmur),
            contentDescription = null,
            modifier = Modifier.size(if (landscape) 88.dp else 128.dp),
        )
        Spacer(Modifier.height(if (landscape) 12.dp else 22.dp))
        Text(
            "Murmurapp",
            color = scheme.onBackground,
            style = MaterialTheme.typography.displaySmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Mensajes cifrados, solo entre ustedes.",
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    // In landscape the screen splits into two columns, one for the brand and one for the buttons;
    // in portrait a single column holds both.
    if (landscape) {
        // Apaisado: marca a la izquierda, acciones a la derecha.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(scheme.background)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 32.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // Each column has weight 1f, so the two split the width left after the 32dp gap
            // equally.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { brand() }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { buttons() }
        }
    } else {
        // SpaceBetween pins the brand group to the top and the button group to the bottom, with
        // any spare height between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(scheme.background)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .padding(top = 72.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { brand() }
            Column(
                modifier = Modifier
                    .padding(bottom = 28.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) { buttons() }
        }
    }
}

// ---------------------------------------------------------------------------
// Login
// ---------------------------------------------------------------------------

@Composable
fun LoginScreen(
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onLogin: suspend (String, String) -> Unit,
    onGoRegister: () -> Unit,
) {
    // These values are kept with remember, so they persist across recompositions only while this
    // screen stays in the composition.
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }
    // Coroutines launched from this scope are cancelled when the screen leaves the composition,
    // which also stops a login still in progress.
    val scope = rememberCoroutineScope()

    // A local error takes priority over the caller's error. For example, localError "a" and error
    // "b" shows "a"; once localError is null again, "b" shows.
    val shownError = localError ?: error

    // Each tap launches a new coroutine; repeated taps are blocked only through busy, which comes
    // from the caller.
    AuthScaffold(
        title = "Iniciá sesión",
        subtitle = "Entrá con tu usuario.",
        busy = busy,
        error = shownError,
        onBack = onBack,
        actionLabel = "Entrar",
        onAction = { scope.launch { loginRequest(onLogin, { localError = it }, user, password) } },
        footer = {
            TextButton(onClick = onGoRegister, enabled = !busy) { LoginGoRegisterLabel() }
        },
    ) {
        AuthField(value = user, onValueChange = { user = it }, label = "Usuario", placeholder = "")
        Spacer(Modifier.height(14.dp))
        // The field is masked while showPassword is false; the trailing toggle only receives a
        // setter for that flag.
        AuthField(
            value = password,
            onValueChange = { password = it },
            label = "Contraseña",
            placeholder = "••••••••",
            isPassword = !showPassword,
            trailing = { LoginPasswordToggle({ showPassword = it }) },
        )
    }
}

// ---------------------------------------------------------------------------
// Register
// ---------------------------------------------------------------------------

@Composable
fun RegisterScreen(
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onRegister: suspend (String, String, String) -> Unit,
    onGoLogin: () -> Unit,
) {
    var displayName by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // This one flag controls masking for both the password field and the confirm field, and only
    // the password field carries the toggle.
    var showPassword by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val shownError = localError ?: error

    AuthScaffold(
        title = "Creá tu cuenta",
        subtitle = "Elegí un usuario y una contraseña.",
        busy = busy,
        error = shownError,
        onBack = onBack,
        actionLabel = "Crear cuenta",
        onAction = {
            scope.launch {
                // All four values, including the confirmation, go to registerRequest together with
                // the setter that can fill localError.
                registerRequest(
                    onRegister, { localError = it },
                    displayName, user, password, confirm,
                )
            }
        },
        footer = {
            TextButton(onClick = onGoLogin, enabled = !busy) { RegisterGoLoginLabel() }
        },
    ) {
        AuthField(
            value = displayName,
            onValueChange = { displayName = it },
            label = "Nombre para mostrar",
            placeholder = "Cómo te ven",
        )
        Spacer(Modifier.height(14.dp))
        AuthField(value = user, onValueChange = { user = it }, label = "Usuario", placeholder = "")
        Spacer(Modifier.height(14.dp))
        AuthField(
            value = password,
            onValueChange = { password = it },
            label = "Contraseña",
            placeholder = "mínimo 6 caracteres",
            isPassword = !showPassword,
            trailing = { RegisterPasswordToggle({ showPassword = it }) },
        )
        Spacer(Modifier.height(14.dp))
        // The confirm field has no trailing toggle and follows the showPassword flag set from the
        // password field.
        AuthField(
            value = confirm,
            onValueChange = { confirm = it },
            label = "Repetí la contraseña",
            placeholder = "••••••••",
            isPassword = !showPassword,
        )
        // A small gap ties the hint about allowed usernames to the fields above it.
        Spacer(Modifier.height(8.dp))
        Text(
            "Letras, números y _ · de 3 a 24 caracteres.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// ---------------------------------------------------------------------------
// Shared scaffolding
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthScaffold(
    title: String,
    subtitle: String,
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    actionLabel: String,
    onAction: () -> Unit,
    footer: @Composable () -> Unit,
    fields: @Composable () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The top bar and the content share the background color, so the bar does not stand out as a
    // separate band.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { AuthTopBarTitle() },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = scheme.background),
            )
        },
        containerColor = scheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Landscape gives less height, so it tightens the layout: the title uses
            // headlineMedium, and the gaps shrink from 8, 28 and 28dp to 4, 12 and 14dp.
            val compact = isLandscape()
            Text(
                title,
                style = if (compact) MaterialTheme.typography.headlineMedium
                else MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(if (compact) 4.dp else 8.dp))
            Text(
                subtitle,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(if (compact) 12.dp else 28.dp))

            // The caller's fields go between the subtitle and the error line, so the error always
            // shows directly under the last field.
            fields()

            // A null or whitespace-only error takes no space at all, not even its spacer. The
            // check also smart-casts error to String for the Text below.
            if (!error.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    error,
                    color = scheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(if (compact) 14.dp else 28.dp))
            // The button is disabled while busy, so onAction cannot fire again until the caller
            // clears busy.
            Button(
                onClick = onAction,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !busy,
                shape = MaterialTheme.shapes.large,
                colors = ButtonDefaults.buttonColors(containerColor = Msn.Teal),
            ) {
                // The label content is chosen from busy, and it receives the color scheme along
                // with the action text.
                ActionButtonLabel(busy, scheme, actionLabel)
            }

            Spacer(Modifier.height(8.dp))
            // The full-width Box centers the footer, even though the column itself aligns its
            // children to the start.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                footer()
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A single-line, full-width outlined field. isPassword switches both the masking and the keyboard
 * type together, and trailing is shown as the trailing icon only when it is not null.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    isPassword: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The placeholder shows only while the value is empty, and the label floats above the field
    // once it has focus or text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        trailingIcon = trailing,
        visualTransformation = if (isPassword) PasswordVisualTransformation()
        else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
        ),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
        colors = murmurFieldColors(),
    )
}
