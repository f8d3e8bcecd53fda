/*
 * Lists the three theme modes a user can choose.
 */
package com.renravo.easyviddownloader.data.settings

enum class ThemeMode { LIGHT, DARK, SYSTEM }
