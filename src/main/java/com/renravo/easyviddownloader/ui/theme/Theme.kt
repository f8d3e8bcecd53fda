/*
 * Picks the Material 3 colour scheme for the app. It uses a fixed brand light or dark pair, or the
 * wallpaper-based dynamic scheme where the device supports it. In dark mode an optional pure-black
 * override replaces the background layers. EasyVidTheme decides light or dark first, then the base
 * scheme, then the override, and primaryActionColors reads the chosen scheme back from
 * MaterialTheme.
 */
package com.renravo.easyviddownloader.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.renravo.easyviddownloader.data.settings.ThemeMode

/** Material You colours exist from Android 12 (API 31). */
val dynamicColorSupported: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/**
 * Every role not named here keeps the default value from lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = BrandPrimary, onPrimary = BrandOnPrimary,
    primaryContainer = BrandPrimaryContainer, onPrimaryContainer = BrandOnPrimaryContainer,
    secondary = BrandSecondary, onSecondary = BrandOnSecondary,
    secondaryContainer = BrandSecondaryContainer, onSecondaryContainer = BrandOnSecondaryContainer,
    tertiary = BrandTertiary, onTertiary = BrandOnTertiary,
    tertiaryContainer = BrandTertiaryContainer, onTertiaryContainer = BrandOnTertiaryContainer,
    background = BrandBackground, onBackground = BrandOnBackground,
    surface = BrandSurface, onSurface = BrandOnSurface,
    surfaceVariant = BrandSurfaceVariant, onSurfaceVariant = BrandOnSurfaceVariant,
    outline = BrandOutline, outlineVariant = BrandOutlineVariant,
    surfaceContainerLowest = BrandSurfaceContainerLowest, surfaceContainerLow = BrandSurfaceContainerLow,
    surfaceContainer = BrandSurfaceContainer, surfaceContainerHigh = BrandSurfaceContainerHigh,
    surfaceContainerHighest = BrandSurfaceContainerHighest,
)

/**
 * The same role mapping as the light scheme, using the dark brand tokens; unnamed roles keep the
 * darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = BrandPrimaryDark, onPrimary = BrandOnPrimaryDark,
    primaryContainer = BrandPrimaryContainerDark, onPrimaryContainer = BrandOnPrimaryContainerDark,
    secondary = BrandSecondaryDark, onSecondary = BrandOnSecondaryDark,
    secondaryContainer = BrandSecondaryContainerDark, onSecondaryContainer = BrandOnSecondaryContainerDark,
    tertiary = BrandTertiaryDark, onTertiary = BrandOnTertiaryDark,
    tertiaryContainer = BrandTertiaryContainerDark, onTertiaryContainer = BrandOnTertiaryContainerDark,
    background = BrandBackgroundDark, onBackground = BrandOnBackgroundDark,
    surface = BrandSurfaceDark, onSurface = BrandOnSurfaceDark,
    surfaceVariant = BrandSurfaceVariantDark, onSurfaceVariant = BrandOnSurfaceVariantDark,
    outline = BrandOutlineDark, outlineVariant = BrandOutlineVariantDark,
    surfaceContainerLowest = BrandSurfaceContainerLowestDark, surfaceContainerLow = BrandSurfaceContainerLowDark,
    surfaceContainer = BrandSurfaceContainerDark, surfaceContainerHigh = BrandSurfaceContainerHighDark,
    surfaceContainerHighest = BrandSurfaceContainerHighestDark,
)

/**
 * The app theme. [darkTheme] follows [themeMode] unless given; dynamic colour applies only where
 * the device supports it; AMOLED dark puts pure black behind dark backgrounds and surfaces.
 */
@Composable
fun EasyVidTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = false,
    amoledDark: Boolean = false,
    darkTheme: Boolean = when (themeMode) {
        // The default is evaluated only when the caller passes no darkTheme, so an explicit value
        // overrides themeMode.
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        // isSystemInDarkTheme is read during composition, so a system switch takes effect on the
        // next recomposition.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    },
    content: @Composable () -> Unit,
) {
    // Only the dynamic schemes need the context, to read the device's wallpaper colours.
    val context = LocalContext.current
    val base = when {
        // Both conditions are required, so a dynamicColor of true on a device older than API 31
        // falls through to the brand schemes.
        dynamicColor && dynamicColorSupported ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> DarkColors
        else -> LightColors
    }
    // The override is ignored in light mode: amoledDark set with ThemeMode.LIGHT leaves the base
    // scheme untouched.
    val colors = if (darkTheme && amoledDark) {
        // Only these three roles turn black. The other surface containers keep their base colours,
        // so raised cards still stand out from the background.
        base.copy(background = AmoledBlack, surface = AmoledBlack, surfaceContainerLowest = AmoledBlack)
    } else {
        base
    }
    // Everything in content reads these colours through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colors, content = content)
}

/** Colours of the screen's main action button. */
@Composable
fun primaryActionColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = MaterialTheme.colorScheme.primary,
    contentColor = MaterialTheme.colorScheme.onPrimary,
)
