/*
 * Navigation entry tying a route string to its display label and icon.
 */
package com.renravo.easyviddownloader.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class Destination(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
