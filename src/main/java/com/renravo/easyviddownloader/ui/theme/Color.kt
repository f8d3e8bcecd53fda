/*
 * Declares top-level Compose Color constants: a light set, a parallel set suffixed Dark with the
 * same base names, and one standalone value. Most are independent literals, so matching values
 * must be edited one by one.
 */
package com.renravo.easyviddownloader.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * This amber pair is referenced by the dark primary pair below, so editing it also changes
 * BrandPrimaryDark and BrandOnPrimaryDark.
 */
val PlexAmber = Color(0xFFE5A00D)
val PlexOnAmber = Color(0xFF3A2800)

val BrandPrimary = Color(0xFF9A6A00)
val BrandOnPrimary = Color(0xFFFFFFFF)
val BrandPrimaryContainer = Color(0xFFFFDF9E)
val BrandOnPrimaryContainer = Color(0xFF301F00)

val BrandSecondary = Color(0xFF6C5C3F)
val BrandOnSecondary = Color(0xFFFFFFFF)
val BrandSecondaryContainer = Color(0xFFF6E0BC)
val BrandOnSecondaryContainer = Color(0xFF241A04)

val BrandTertiary = Color(0xFF35618E)
val BrandOnTertiary = Color(0xFFFFFFFF)
val BrandTertiaryContainer = Color(0xFFD2E4FF)
val BrandOnTertiaryContainer = Color(0xFF001C38)

val BrandPrimaryDark = PlexAmber
val BrandOnPrimaryDark = PlexOnAmber
val BrandPrimaryContainerDark = Color(0xFF7A5600)
/**
 * Repeats the BrandPrimaryContainer literal instead of referencing it, so changing either one
 * leaves the other as it is.
 */
val BrandOnPrimaryContainerDark = Color(0xFFFFDF9E)

val BrandSecondaryDark = Color(0xFFD9C4A0)
val BrandOnSecondaryDark = Color(0xFF3A2F15)
val BrandSecondaryContainerDark = Color(0xFF52452A)
val BrandOnSecondaryContainerDark = Color(0xFFF6E0BC)

val BrandTertiaryDark = Color(0xFFA2C9FE)
val BrandOnTertiaryDark = Color(0xFF00325A)
val BrandTertiaryContainerDark = Color(0xFF1A4A79)
val BrandOnTertiaryContainerDark = Color(0xFFD2E4FF)

val BrandBackground = Color(0xFFFFF8EE)
val BrandOnBackground = Color(0xFF1F1B13)
/**
 * Same literal as BrandBackground, and BrandOnSurface matches BrandOnBackground, but each is a
 * separate value.
 */
val BrandSurface = Color(0xFFFFF8EE)
val BrandOnSurface = Color(0xFF1F1B13)
val BrandSurfaceVariant = Color(0xFFEDE1CF)
val BrandOnSurfaceVariant = Color(0xFF4D4639)
val BrandOutline = Color(0xFF7F7667)
val BrandOutlineVariant = Color(0xFFD0C5B4)

/**
 * Light container tiers, ordered by name from Lowest to Highest.
 */
val BrandSurfaceContainerLowest = Color(0xFFFFFFFF)
val BrandSurfaceContainerLow = Color(0xFFFFF2DF)
val BrandSurfaceContainer = Color(0xFFFAECD9)
val BrandSurfaceContainerHigh = Color(0xFFF5E6D3)
val BrandSurfaceContainerHighest = Color(0xFFEFE0CE)

val BrandBackgroundDark = Color(0xFF16130C)
val BrandOnBackgroundDark = Color(0xFFEAE1D0)
val BrandSurfaceDark = Color(0xFF16130C)
val BrandOnSurfaceDark = Color(0xFFEAE1D0)

/**
 * BrandOnSurfaceVariantDark repeats the BrandOutlineVariant literal, and BrandOutlineVariantDark
 * repeats the BrandSurfaceVariantDark literal, again as separate copies.
 */
val BrandSurfaceVariantDark = Color(0xFF4D4639)
val BrandOnSurfaceVariantDark = Color(0xFFD0C5B4)
val BrandOutlineDark = Color(0xFF999080)
val BrandOutlineVariantDark = Color(0xFF4D4639)
val BrandSurfaceContainerLowestDark = Color(0xFF100D07)
val BrandSurfaceContainerLowDark = Color(0xFF1E1A12)
val BrandSurfaceContainerDark = Color(0xFF221E16)
val BrandSurfaceContainerHighDark = Color(0xFF2D2820)
val BrandSurfaceContainerHighestDark = Color(0xFF38332A)

/**
 * Standalone value that no other constant in this file refers to.
 */
val AmoledBlack = Color(0xFF000000)
