/*
 * Holds four distinct compile-time route strings, inlined at every use site.
 */
package com.renravo.easyviddownloader.ui.navigation

object Routes {
    const val HOME = "home"
    const val QUEUE = "queue"
    const val HISTORY = "history"
    const val SETTINGS = "settings"
}
