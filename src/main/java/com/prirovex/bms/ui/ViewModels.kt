package com.prirovex.bms.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.prirovex.bms.AeApp
import com.prirovex.bms.AppContainer

/** How long shared flows stay active after the last subscriber leaves. */
internal const val STOP_TIMEOUT_MS = 5_000L

/**
 * Build an app ViewModel from [AeApp]'s [AppContainer] via the modern initializer DSL. Must be called from a
 * `@Composable` function (it reads `LocalViewModelStoreOwner`).
 */
@Composable
inline fun <reified VM : ViewModel> appViewModel(crossinline create: AppContainer.() -> VM): VM {
    // A new factory is built on each call, but viewModel() uses it only when the owner has no VM
    // yet, so create runs once per owner.
    val factory = viewModelFactory {
        initializer {
            (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as AeApp).container.create()
        }
    }
    // Throws IllegalStateException when no owner is provided.
    val owner = checkNotNull(LocalViewModelStoreOwner.current) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
    return viewModel(viewModelStoreOwner = owner, factory = factory)
}
