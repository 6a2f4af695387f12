/*
 * Hosts the app's root Compose UI. It builds the main view model from the application's container,
 * waits for settings to load, picks light or dark from the saved theme mode, and matches the
 * system bar icons to that choice. Inside the theme, a NavHost maps routes to screens with all
 * transitions turned off, and screen callbacks move between tabs through switchTab. A bottom bar
 * with the three tabs appears only while the current route is one of them; the settings and debug
 * screens get a spacer instead.
 */
package com.prirovex.bms.ui

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.LocalActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.prirovex.bms.AeApp
import com.prirovex.bms.BuildConfig
import com.prirovex.bms.R
import com.prirovex.bms.data.ThemeMode
import com.prirovex.bms.dev.DevTools
import com.prirovex.bms.ui.cells.CellsScreen
import com.prirovex.bms.ui.dashboard.DashboardScreen
import com.prirovex.bms.ui.devices.DevicesScreen
import com.prirovex.bms.ui.settings.SettingsScreen
import com.prirovex.bms.ui.theme.AeTheme
import com.prirovex.bms.ui.theme.DarkColors

/**
 * The list order is the left-to-right order in the bottom bar, and being in this list is what
 * makes a route show the bar at all.
 */
private val Tabs = listOf(
    Tab(Routes.DASHBOARD, "Dashboard", R.drawable.ic_gauge),
    Tab(Routes.CELLS, "Cells", R.drawable.ic_cells),
    Tab(Routes.DEVICES, "Devices", R.drawable.ic_bluetooth),
)

@Composable
fun AppRoot() {
    // The initializer casts the Application to AeApp, so it throws ClassCastException under any
    // other Application class. viewModel returns the instance already held by the current
    // ViewModelStoreOwner, so recomposition does not rebuild it.
    val vm: MainViewModel = viewModel(factory = viewModelFactory {
        initializer {
            val container = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as AeApp).container
            MainViewModel(container.settings, container.bms, container.bluetooth)
        }
    })

    val settings = vm.settings.collectAsStateWithLifecycle().value
    // While settings is null, only a plain background is drawn, so the theme and start destination
    // below are always chosen from loaded settings.
    if (settings == null) {
        Box(Modifier.fillMaxSize().background(DarkColors.background))
        return
    }
    // SYSTEM reads the device setting during composition, so a system theme change recomposes with
    // the new value.
    val dark = when (settings.theme) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    SystemBarIcons(dark)

    AeTheme(darkTheme = dark) {
        val navController = rememberNavController()
        // remember has no keys, so the start destination comes from the first loaded settings
        // only. For example, a first launch with no saved device starts on DEVICES, and a later
        // lastDevice value leaves it unchanged.
        val start = remember {
            if (settings.lastDevice == null) Routes.DEVICES else Routes.DASHBOARD
        }
        // Observing the back stack as state recomposes this block on every navigation, which
        // drives both tab highlighting and bar visibility.
        val backStack by navController.currentBackStackEntryAsState()
        val route = backStack?.destination?.route

        Column(
            Modifier
                .fillMaxSize()
                .background(AeTheme.colors.background)
                .statusBarsPadding(),
        ) {
            // weight(1f) gives the NavHost whatever height is left after the bottom bar or spacer.
            NavHost(
                navController = navController,
                startDestination = start,
                modifier = Modifier.weight(1f),
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None },
            ) {
                composable(Routes.DASHBOARD) {
                    // Settings is pushed above the current tab with a plain navigate, so its
                    // onBack pop returns to that tab. Moves between tabs go through switchTab
                    // instead.
                    DashboardScreen(
                        onCellsClick = { navController.switchTab(Routes.CELLS) },
                        onSettingsClick = { navController.navigate(Routes.SETTINGS) { launchSingleTop = true } },
                        onBatteryClick = { navController.switchTab(Routes.DEVICES) },
                    )
                }
                composable(Routes.CELLS) {
                    CellsScreen(
                        onOpen = { navController.switchTab(Routes.DASHBOARD) },
                        onDevices = { navController.switchTab(Routes.DEVICES) },
                    )
                }
                composable(Routes.DEVICES) {
                    DevicesScreen(onConnected = { navController.switchTab(Routes.DASHBOARD) })
                }
                composable(Routes.SETTINGS) {
                    // The callback is null in release builds, and the DEBUG route is only
                    // registered in debug builds, so both checks must stay paired.
                    SettingsScreen(
                        onBack = { navController.popBackStack() },
                        onDisconnected = { navController.switchTab(Routes.DEVICES) },
                        onOpenDebug = if (BuildConfig.DEBUG) {
                            { navController.navigate(Routes.DEBUG) { launchSingleTop = true } }
                        } else null,
                    )
                }
                if (BuildConfig.DEBUG) {
                    composable(Routes.DEBUG) {
                        DevTools.ToolsScreen(
                            onBack = { navController.popBackStack() },
                            onConnected = { navController.switchTab(Routes.DASHBOARD) },
                        )
                    }
                }
            }
            // The route is null before the first back stack entry exists, and it matches no tab on
            // settings or debug, so both cases take the spacer branch.
            if (Tabs.any { it.route == route }) {
                BottomBar(route, onSelect = navController::switchTab)
            } else {
                // No tabs on sub-screens, but stay clear of the gesture pill.
                Spacer(Modifier.navigationBarsPadding())
            }
        }
    }
}

/** Tab switch: reuse the existing destination instead of stacking copies. */
private fun NavController.switchTab(route: String) {
    // popUpTo without inclusive clears every entry above the start destination, and
    // launchSingleTop reuses the target if it is then on top. Trace with start DEVICES and the
    // stack DEVICES, DASHBOARD, SETTINGS: switchTab(DEVICES) pops back to DEVICES and reuses it,
    // so Back then leaves the app.
    navigate(route) {
        popUpTo(graph.findStartDestination().id)
        launchSingleTop = true
    }
}

/** Status icon contrast follows the app theme, also when it opposes the system. */
@Composable
private fun SystemBarIcons(dark: Boolean) {
    // Does nothing when the current activity is missing or is not a ComponentActivity.
    val activity = LocalActivity.current as? ComponentActivity ?: return
    // Keyed on dark, so enableEdgeToEdge runs again on each theme change. The dark style gives
    // light icons and the light style gives dark icons, and the status and navigation bars share
    // one style. onDispose has nothing to undo.
    DisposableEffect(dark) {
        // Transparent bars.
        val style = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
            else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        activity.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
        onDispose {}
    }
}

/**
 * The selectableGroup row with Role.Tab children lets accessibility services announce the tabs as
 * a group, with the selected state of each.
 */
@Composable
private fun BottomBar(selected: String?, onSelect: (String) -> Unit) {
    val c = AeTheme.colors
    Column(Modifier.background(c.navBar)) {
        HorizontalDivider(thickness = 1.dp, color = c.border)
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab takes an equal weight of the row. A null selected route matches no tab, so
            // nothing is highlighted.
            Tabs.forEach { tab ->
                val isSel = tab.route == selected
                val tint = if (isSel) c.brand else c.textSecondary
                Column(
                    Modifier
                        .weight(1f)
                        .selectable(
                            selected = isSel,
                            onClick = { onSelect(tab.route) },
                            role = Role.Tab,
                        )
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The content description is null because the Text label beside the icon
                    // already names the tab.
                    Icon(
                        painterResource(tab.icon), null,
                        modifier = Modifier.size(22.dp), tint = tint,
                    )
                    Text(
                        tab.label,
                        style = AeTheme.type.label.copy(
                            fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                        color = tint,
                    )
                }
            }
        }
    }
}
