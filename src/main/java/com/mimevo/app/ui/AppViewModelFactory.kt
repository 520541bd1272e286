/*
 * Gives the ViewModel provider an AppViewModel built from the application and the app's
 * TokenManager.
 */
package com.mimevo.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mimevo.app.util.TokenManager

/** Creates the one AppViewModel the screens share, with the app's TokenManager. */
class AppViewModelFactory(
    private val application: Application,
    private val tokenManager: TokenManager
) : ViewModelProvider.Factory {
    /**
     * modelClass is not consulted: each call builds a new AppViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AppViewModel(application, tokenManager) as T
}
