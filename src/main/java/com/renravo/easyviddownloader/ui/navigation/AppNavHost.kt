/*
 * Builds the app's whole screen from state and callbacks handed in from outside, keeping no state
 * of its own beyond the navigation controller. The current back-stack route drives three things at
 * once: the top bar title, whether the top and bottom bars show, and which bottom item is
 * selected. The NavHost maps each of four routes to a content composable and passes each one its
 * slice of the same state and the matching AppActions callbacks. The format sheet is emitted
 * before the Scaffold, so it does not depend on which destination is showing.
 */
package com.renravo.easyviddownloader.ui.navigation

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.download.ActiveDownload
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.engine.EngineUpdateState
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.ui.FormatSheetState
import com.renravo.easyviddownloader.ui.LinkUiState
import com.renravo.easyviddownloader.ui.downloads.HistoryContent
import com.renravo.easyviddownloader.ui.downloads.QueueContent
import com.renravo.easyviddownloader.ui.format.FormatSheet
import com.renravo.easyviddownloader.ui.home.HomeContent
import com.renravo.easyviddownloader.ui.settings.SettingsActions
import com.renravo.easyviddownloader.ui.settings.SettingsScreen
import com.renravo.easyviddownloader.ui.theme.EasyVidTheme

/** The three top-level destinations shown in the bottom navigation bar. */
private val destinations = listOf(
    Destination(Routes.HOME, "Home", Icons.Filled.Home),
    Destination(Routes.QUEUE, "Queue", Icons.Filled.Download),
    Destination(Routes.HISTORY, "History", Icons.Filled.History),
)

/**
 * The app's single navigation host. Top and bottom bars show on the main tabs and hide on
 * Settings. The format sheet is drawn alongside the scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppNavHost(
    settings: AppSettings,
    link: LinkUiState,
    engineState: EngineState,
    active: List<ActiveDownload>,
    lastFinished: DownloadRecord?,
    queue: List<DownloadRecord>,
    history: List<DownloadRecord>,
    sheet: FormatSheetState,
    engineUpdate: EngineUpdateState,
    cacheBytes: Long,
    telemetryTest: String?,
    actions: AppActions,
    settingsActions: SettingsActions,
    onSaveTreePicked: (Uri?) -> Unit,
    navController: NavHostController = rememberNavController(),
) {
    // Reading the back stack as state makes this composable recompose on every navigation, so the
    // title, bar visibility and tab selection follow the route.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the first back-stack entry exists, the destination is null; falling back to HOME
    // matches the NavHost start destination, so the first frame already shows Home's title and
    // selected tab.
    val currentRoute = backStackEntry?.destination?.route ?: Routes.HOME
    // The bars are hidden on Settings.
    val showChrome = currentRoute != Routes.SETTINGS

    // Because it sits outside the Scaffold, the sheet gets no scaffold padding and is emitted on
    // every route, Settings included.
    FormatSheet(state = sheet, onPick = actions.onPickFormat, onDismiss = actions.onDismissSheet)

    Scaffold(
        topBar = {
            if (showChrome) {
                // The Settings action pushes SETTINGS on top of whichever tab is showing, so
                // popping from Settings returns to that same tab.
                TopAppBar(
                    title = { Text(titleFor(currentRoute)) },
                    actions = {
                        IconButton(onClick = { navController.navigate(Routes.SETTINGS) }) {
                            Icon(Icons.Filled.Settings, contentDescription = "Settings")
                        }
                    },
                )
            }
        },
        bottomBar = {
            if (showChrome) {
                NavigationBar {
                    destinations.forEach { dest ->
                        NavigationBarItem(
                            selected = currentRoute == dest.route,
                            onClick = {
                                if (currentRoute != dest.route) {
                                    // Tapping a different tab pops everything above Home and then
                                    // pushes the tab, so the stack is at most two entries deep.
                                    // For example, going Home to Queue to History leaves the stack
                                    // as Home then History, and Back returns to Home, not Queue.
                                    // Home itself is kept because popUpTo is not inclusive.
                                    // launchSingleTop prevents a second copy of a route that is
                                    // already on top.
                                    navController.navigate(dest.route) {
                                        popUpTo(Routes.HOME)
                                        launchSingleTop = true
                                    }
                                }
                            },
                            icon = {
                                if (dest.route == Routes.QUEUE && queue.isNotEmpty()) {
                                    // The badge appears only when records are queued and shows
                                    // their count; for example, three queued records show "3". An
                                    // empty queue falls through to the plain icon below.
                                    BadgedBox(badge = { Badge { Text(queue.size.toString()) } }) {
                                        Icon(dest.icon, contentDescription = dest.label)
                                    }
                                } else {
                                    Icon(dest.icon, contentDescription = dest.label)
                                }
                            },
                            label = { Text(dest.label) },
                        )
                    }
                }
            }
        },
    ) { innerPadding ->
        NavHost(navController = navController, startDestination = Routes.HOME) {
            // Each tab's content receives innerPadding so it is not drawn under the top and bottom
            // bars.
            composable(Routes.HOME) {
                HomeContent(
                    link = link,
                    engineState = engineState,
                    active = active,
                    lastFinished = lastFinished,
                    defaultFormat = settings.defaultFormat,
                    queuedCount = queue.size,
                    onUrlChange = actions.onUrlChange,
                    onPaste = actions.onPaste,
                    onAcceptSuggestion = actions.onAcceptSuggestion,
                    onDismissSuggestion = actions.onDismissSuggestion,
                    onDownloadBest = actions.onDownloadBest,
                    onChooseQuality = actions.onChooseQuality,
                    onCancelActive = actions.onCancelActive,
                    onOpenFile = actions.onOpenFile,
                    onShareFile = actions.onShareFile,
                    onRetry = actions.onRetry,
                    modifier = Modifier.padding(innerPadding),
                )
            }
            // The queue tab uses the same active list and cancel callback as Home, so cancelling
            // from either screen goes through the same action.
            composable(Routes.QUEUE) {
                QueueContent(
                    queue = queue,
                    active = active,
                    onCancelActive = actions.onCancelActive,
                    onCancelQueued = actions.onCancelQueued,
                    modifier = Modifier.padding(innerPadding),
                )
            }
            composable(Routes.HISTORY) {
                // History shares the open, share and retry callbacks with Home's last-finished
                // card, so a record is handled the same way from both screens.
                HistoryContent(
                    history = history,
                    onOpen = actions.onOpenFile,
                    onShare = actions.onShareFile,
                    onRetry = actions.onRetry,
                    onDelete = actions.onDeleteRecord,
                    onClearCompleted = actions.onClearCompleted,
                    modifier = Modifier.padding(innerPadding),
                )
            }
            // Settings is the only destination that gets no innerPadding, because the bars are
            // hidden here. It receives its own SettingsActions instead of AppActions. Its back
            // callback pops the stack rather than navigating, which keeps the tab it was opened
            // from.
            composable(Routes.SETTINGS) {
                SettingsScreen(
                    settings = settings,
                    engineState = engineState,
                    engineUpdate = engineUpdate,
                    cacheBytes = cacheBytes,
                    telemetryTest = telemetryTest,
                    actions = settingsActions,
                    onSaveTreePicked = onSaveTreePicked,
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}

/**
 * Home, Settings and any unknown route fall through to the app name. Settings never actually shows
 * a title, because the top bar is hidden on that route.
 */
private fun titleFor(route: String): String = when (route) {
    Routes.QUEUE -> "Queue"
    Routes.HISTORY -> "History"
    else -> "EasyVidDownloader"
}

@Preview
@Composable
private fun AppNavHostPreview() {
    EasyVidTheme(darkTheme = false) {
    }
}
