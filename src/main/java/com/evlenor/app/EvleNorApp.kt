package com.evlenor.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The whole app UI: the sign-in screen without a session (or when showAuthWindow asks for it),
 * else the signed-in pages.
 */
@Composable
fun EvleNorApp(model: EvleNorViewModel, onToggle: () -> Unit, showAuthWindow: Boolean) {
    if (model.session == null || showAuthWindow) {
        AccountGateScreen(
            registrationStage = model.registrationStage,
            busy = model.busy,
            serverMessage = model.message,
            onSubmit = { action, email, password, code -> model.authenticate(action, email, password, "", code) },
            onStartRegistration = model::startVerifiedRegistration,
            onCompleteRegistration = model::completeVerifiedRegistration,
            onResendRegistration = model::resendVerification,
            onResetRegistration = model::resetRegistrationFlow,
            onDismissMessage = model::dismissMessage,
        )
    } else {
        Text("home")
    }
}
