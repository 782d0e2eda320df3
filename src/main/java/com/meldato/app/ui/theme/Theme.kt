/*
 * Builds a dark Material 3 theme from Murmur tokens: a color scheme, rounded shapes and a
 * typography whose styles all come from the ui helper. MessengerTheme installs these three
 * together, sets the system bars to light icons and makes Pearl the default content color.
 * murmurFieldColors gives outlined text fields the same palette.
 */
package com.meldato.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.meldato.app.R

/**
 * Registers a single Normal-weight face; the typography below does not use it and uses UiFont
 * throughout.
 */
val PokemonFont = FontFamily(Font(R.font.pokemon_classic, FontWeight.Normal))
/**
 * Each FontWeight the ui helper asks for (Normal, SemiBold, Bold) matches one of these three
 * files.
 */
val UiFont = FontFamily(
    Font(R.font.nunito_regular, FontWeight.Normal),
    Font(R.font.nunito_semibold, FontWeight.SemiBold),
    Font(R.font.nunito_bold, FontWeight.Bold),
)

/**
 * Dark text (NightDeep) sits on the bright Wing and Gold roles, and Pearl sits on the dark
 * surfaces; roles not listed keep the darkColorScheme defaults.
 */
private val murmurColors = darkColorScheme(
    primary = Murmur.Wing,
    onPrimary = Murmur.NightDeep,
    primaryContainer = Color(0xFF3A2A5C),
    onPrimaryContainer = Murmur.Pearl,
    secondary = Murmur.Gold,
    onSecondary = Murmur.NightDeep,
    secondaryContainer = Color(0xFF3A2A5C),
    onSecondaryContainer = Murmur.Pearl,
    tertiary = Murmur.Gold,
    onTertiary = Murmur.NightDeep,
    tertiaryContainer = Color(0xFF4A3B20),
    onTertiaryContainer = Murmur.Pearl,
    background = Murmur.NightDeep,
    onBackground = Murmur.Pearl,
    surface = Murmur.Night,
    onSurface = Murmur.Pearl,
    surfaceVariant = Murmur.NightLift,
    onSurfaceVariant = Murmur.Mist,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    outline = Color(0xFF5A4A78),
    outlineVariant = Color(0xFF3F335C),
    surfaceContainer = Murmur.NightLift,
    surfaceContainerHigh = Color(0xFF3A2A5C),
    surfaceContainerHighest = Color(0xFF443566),
    surfaceContainerLow = Murmur.Night,
    surfaceContainerLowest = Murmur.NightDeep,
)

/**
 * Radii grow with the size category, from 12 dp for extraSmall to 36 dp for extraLarge.
 */
private val appShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(22.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp),
)

/**
 * Example: ui(16, 22) gives 16.sp text on a 22.sp line, Normal weight, no letter spacing and Pearl
 * color; passing null for w leaves the weight unset.
 */
private fun ui(size: Int, height: Int, w: FontWeight? = FontWeight.Normal, ls: Float = 0f) =
    TextStyle(
        fontFamily = UiFont, fontWeight = w, fontSize = size.sp, lineHeight = height.sp,
        letterSpacing = ls.sp, color = Murmur.Pearl,
    )

/**
 * Only the two containers and two borders can be overridden; text, cursor, label and placeholder
 * colors are fixed. The unfocused border default equals the scheme's outline color.
 */
@Composable
fun murmurFieldColors(
    focusedContainer: Color = Color.Transparent,
    unfocusedContainer: Color = Color.Transparent,
    focusedBorder: Color = Murmur.Wing,
    unfocusedBorder: Color = Color(0xFF5A4A78),
) = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Murmur.Pearl,
    unfocusedTextColor = Murmur.Pearl,
    disabledTextColor = Murmur.Mist,
    focusedContainerColor = focusedContainer,
    unfocusedContainerColor = unfocusedContainer,
    focusedBorderColor = focusedBorder,
    unfocusedBorderColor = unfocusedBorder,
    cursorColor = Murmur.Wing,
    focusedLabelColor = Murmur.Wing,
    unfocusedLabelColor = Murmur.Mist,
    focusedPlaceholderColor = Murmur.Mist,
    unfocusedPlaceholderColor = Murmur.Mist,
)

/**
 * The two largest styles use negative letter spacing to tighten them, while labelSmall widens
 * slightly by 0.2 sp.
 */
private val type = Typography(
    displaySmall = ui(32, 38, FontWeight.Bold, ls = -0.5f),
    headlineLarge = ui(28, 36, FontWeight.Bold, ls = -0.4f),
    headlineMedium = ui(22, 28, FontWeight.Bold),
    headlineSmall = ui(24, 30, FontWeight.Bold),
    titleLarge = ui(20, 26, FontWeight.Bold),
    titleMedium = ui(16, 22, FontWeight.SemiBold),
    titleSmall = ui(14, 20, FontWeight.SemiBold),
    bodyLarge = ui(16, 22),
    bodyMedium = ui(14, 20),
    bodySmall = ui(12, 16),
    labelLarge = ui(16, 22, FontWeight.Bold),
    labelMedium = ui(12, 16, FontWeight.SemiBold),
    labelSmall = ui(11, 14, FontWeight.SemiBold, ls = 0.2f),
)

@Composable
fun MessengerTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Previews run in edit mode, where the view's context is not an Activity and the cast below
    // would fail.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar appearance is reapplied
        // on each recomposition.
        SideEffect {
            // This requires the view's context to be the Activity itself; any other context type
            // makes the cast throw.
            val win = (view.context as Activity).window
            WindowCompat.getInsetsController(win, view).apply {
                // False selects light icons, which stay readable on the dark NightDeep background.
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }
    MaterialTheme(colorScheme = murmurColors, shapes = appShapes, typography = type) {
        // Text and icons that set no color of their own pick up Pearl from this provider.
        CompositionLocalProvider(LocalContentColor provides Murmur.Pearl, content = content)
    }
}
