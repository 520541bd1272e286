/*
 * Draws the login form and runs one login at a time through the caller's onLoginCall. login() sets
 * loading, clears the error, and passes the trimmed user name and the password along with a
 * callback. That callback ends loading, then either saves or clears the credentials in
 * TokenManager and calls onLoggedIn, or shows the error. The starting values are read from
 * TokenManager only on first composition, so a later change to the saved user doesn't reach an
 * open form.
 */
package com.mimevo.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.mimevo.app.util.TokenManager

/**
 * Login with user name and password, and a "remember me" that keeps them in [tokenManager] for the
 * next start.
 */
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    onLoginCall: (String, String, (Boolean, String?) -> Unit) -> Unit,
    onSettingsClick: () -> Unit,
    tokenManager: TokenManager
) {
    // Saved credentials fill the form, and their presence ticks "remember me".
    var username by remember { mutableStateOf(tokenManager.savedUsername.orEmpty()) }
    var password by remember { mutableStateOf(tokenManager.savedPassword.orEmpty()) }
    var rememberMe by remember { mutableStateOf(tokenManager.savedUsername != null) }
    // While this is true the button is disabled, so a second tap can't start another call before
    // the callback arrives.
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A local function, so it shares the screen's state; the callback may come later, and each
    // state write in it recomposes the screen.
    fun login() {
        isLoading = true
        error = null
        // The user name is sent trimmed; the password exactly as typed.
        onLoginCall(username.trim(), password) { success, message ->
            isLoading = false
            if (success) {
                // Credentials are saved or cleared only on a successful login, so a typo never
                // replaces the saved ones.
                if (rememberMe) {
                    tokenManager.saveUser(username.trim(), password)
                } else {
                    tokenManager.clearSavedUser()
                }
                onLoggedIn()
            } else {
                // A failure without a message still gets text, so the user always sees that the
                // attempt failed.
                error = message ?: "Login failed"
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("MimeVo", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // The whole row toggles, so the label is a tap target too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = rememberMe, onValueChange = { rememberMe = it }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null onCheckedChange the box takes no taps of its own; it only mirrors
            // rememberMe.
            Checkbox(checked = rememberMe, onCheckedChange = null)
            Text("Remember me")
        }
        // Shown only while error is non-null; login() clears it at the start of each try.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(8.dp))
        }
        // Enabled only with a non-blank user name and a non-empty password, so a password of
        // spaces passes but a user name of spaces doesn't.
        Button(
            onClick = { login() },
            enabled = !isLoading && username.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) {
            // The spinner replaces the label inside the button while a call is outstanding.
            if (isLoading) CircularProgressIndicator(Modifier.height(20.dp)) else Text("Log in")
        }
        // Settings has no enabled condition, so it stays usable during a login.
        TextButton(onClick = onSettingsClick) { Text("Settings") }
    }
}
