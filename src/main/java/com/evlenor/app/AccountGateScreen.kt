/*
 * Renders the sign-in gate with three modes (login, activation by code, registration) and decides
 * which fields, titles and buttons appear from the mode and the registration stage supplied by the
 * caller. The screen keeps the form values in Compose state objects, which it hands to
 * submitAccountGate. That function validates them through AuthValidation and forwards them to the
 * callback for the current mode and stage. While registration is in its code stage, a keyed
 * LaunchedEffect runs a 60-second countdown that gates the resend button. AccountFields and
 * OtpField draw the inputs and report edits and Done presses back to the screen.
 */
package com.evlenor.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The caller owns registrationStage, busy and serverMessage; this composable only reads them and
 * signals changes through the callbacks. While busy is true, every input and most buttons are
 * disabled, and submitAccountGate returns at once.
 */
@Composable
fun AccountGateScreen(
    registrationStage: RegistrationStage,
    busy: Boolean,
    serverMessage: String?,
    onSubmit: (AuthAction, String, String, String) -> Unit,
    onStartRegistration: (String, String) -> Unit,
    onCompleteRegistration: (String) -> Unit,
    onResendRegistration: () -> Unit,
    onResetRegistration: () -> Unit,
    onDismissMessage: () -> Unit
) {
    // Mode and identifier use rememberSaveable, so they survive configuration changes. The
    // password, repeat, activation code and OTP fields use plain remember, so they start empty
    // again when the activity is recreated.
    val modeState = rememberSaveable { mutableStateOf(AuthMode.LOGIN) }
    var mode by modeState
    val emailOrIdentifierState = rememberSaveable { mutableStateOf("") }
    var emailOrIdentifier by emailOrIdentifierState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val repeatPasswordState = remember { mutableStateOf("") }
    var repeatPassword by repeatPasswordState
    val activationCodeState = remember { mutableStateOf("") }
    var activationCode by activationCodeState
    val otpState = remember { mutableStateOf("") }
    var otp by otpState
    var showPassword by remember { mutableStateOf(false) }
    // Holds only client-side validation failures. When it is non-null it takes priority over
    // serverMessage in the error line under the form, and any edit to a field clears it.
    val localErrorState = rememberSaveable { mutableStateOf<AuthValidationError?>(null) }
    var localError by localErrorState
    // Stays at 60 outside the code stage. resendRound only acts as a restart key for the countdown
    // effect below, and its value is otherwise unread.
    var resendSeconds by rememberSaveable { mutableStateOf(60) }
    var resendRound by rememberSaveable { mutableStateOf(0) }
    // Captured so submitAccountGate can close the keyboard after validation passes.
    val focus = LocalFocusManager.current
    // Held as a value: the form's submit is the top-level AccountGateScreen$submit, which the
    // hand-written references AccountGateSubmitRef1/2/3 call as well.
    val submit: () -> Unit = {
        submitAccountGate(busy, registrationStage, focus, onSubmit, onStartRegistration, onCompleteRegistration,
            modeState, otpState, emailOrIdentifierState, passwordState, repeatPasswordState, activationCodeState, localErrorState)
    }
    // Switching mode discards both passwords and the OTP and resets the caller's registration
    // flow, but keeps the identifier and activation code. For example, going from login to
    // register keeps the typed email and drops the password.
    fun changeMode(next: AuthMode) {
        mode = next
        localError = null
        onDismissMessage()
        onResetRegistration()
        password = ""
        repeatPassword = ""
        otp = ""
    }
    // Countdown until the verification code may be resent.
    LaunchedEffect(mode, registrationStage, resendRound) {
        // In any other mode or stage the effect stops at once and leaves resendSeconds unchanged.
        // Because the effect is keyed, leaving the code stage cancels a running countdown.
        if (mode != AuthMode.REGISTER || registrationStage != RegistrationStage.CODES) return@LaunchedEffect
        // Each entry into the code stage, and each resend, starts a fresh 60-second wait, e.g. 60,
        // 59, … 0, after which resend becomes available.
        resendSeconds = 60
        // Cancelling the coroutine during delay ends the loop, so a restarted effect never races
        // an older one.
        while (resendSeconds > 0) {
            delay(1_000)
            resendSeconds -= 1
        }
    }

    // AuthBackdrop is drawn first and the scrolling column over it. imePadding comes before
    // verticalScroll so the keyboard shrinks the scrollable area instead of covering the button.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuthBackdrop()
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                EvleNorBrandMarkHero()
            }
            Spacer(Modifier.height(14.dp))
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(30.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xE6072A20)),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The target is the (mode, stage) pair, so a change to either one cross-fades
                    // the block. The body reads animatedMode and animatedStage rather than mode,
                    // so the outgoing content keeps its old layout while it fades out.
                    AnimatedContent(
                        targetState = mode to registrationStage,
                        transitionSpec = { fadeIn(tween(120)) togetherWith fadeOut(tween(80)) },
                        label = "auth-content"
                    ) { (animatedMode, animatedStage) ->
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                            Text(
                                stringResource(
                                    when {
                                        // Order matters here: this branch must precede the plain
                                        // REGISTER branch. Otherwise registering in the code stage
                                        // would show the register title rather than the
                                        // verification title.
                                        animatedMode == AuthMode.REGISTER && animatedStage == RegistrationStage.CODES -> R.string.verification_title
                                        animatedMode == AuthMode.LOGIN -> R.string.login_title
                                        animatedMode == AuthMode.REGISTER -> R.string.register_title
                                        else -> R.string.activate_title
                                    }
                                ),
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.headlineMedium
                            )
                            if (animatedMode == AuthMode.LOGIN) {
                                Text("Войдите в свой аккаунт", color = Color.White.copy(0.62f), style = MaterialTheme.typography.bodyLarge)
                            }
                            if (animatedMode == AuthMode.REGISTER && animatedStage == RegistrationStage.CODES) {
                                Text(stringResource(R.string.verification_description), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                                // The filter here duplicates the one in OtpField, so whatever
                                // reaches state is at most six digits. For example, pasting "12-34
                                // 567" stores "123456".
                                OtpField(otp, !busy, { otp = it.filter(Char::isDigit).take(6); localError = null }, submit)
                            } else if (animatedMode == AuthMode.CODE) {
                                // In CODE mode this single field is the only input.
                                // submitAccountGate passes its text as the fourth argument of
                                // onSubmit with empty identifier and password.
                                OutlinedTextField(
                                    value = activationCode,
                                    onValueChange = { activationCode = it; localError = null },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                    label = { Text("") },
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                    keyboardActions = KeyboardActions(onDone = { submit() }),
                                    singleLine = true
                                )
                            } else {
                                // Login and the registration details stage share AccountFields,
                                // which adds the repeat-password field only for REGISTER.
                                AccountFields(animatedMode, emailOrIdentifier, password, repeatPassword, showPassword, !busy, { emailOrIdentifier = it; localError = null }, { password = it; localError = null }, { repeatPassword = it; localError = null }, { showPassword = !showPassword }, submit)
                            }
                        }
                    }
                    (localError?.let { error -> stringResource(when(error){AuthValidationError.IDENTIFIER -> R.string.invalid_identifier;AuthValidationError.EMAIL -> R.string.invalid_email;AuthValidationError.PHONE -> R.string.invalid_phone;AuthValidationError.PASSWORD_LENGTH -> R.string.short_password;AuthValidationError.PASSWORD_MISMATCH -> R.string.password_mismatch;AuthValidationError.CODE -> R.string.enter_code;AuthValidationError.OTP -> R.string.invalid_otp}) } ?: serverMessage)?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                    // busy is checked first, so the loading label replaces every other label.
                    // After that, the details stage is tested before the general REGISTER case,
                    // for the same ordering reason as the title.
                    Button(submit, Modifier.fillMaxWidth().height(58.dp), enabled = !busy, shape = RoundedCornerShape(29.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF48E781), contentColor = Color(0xFF052116))) { Text(stringResource(when { busy -> R.string.loading; mode == AuthMode.REGISTER && registrationStage == RegistrationStage.DETAILS -> R.string.send_verification_codes; mode == AuthMode.REGISTER -> R.string.confirm_and_register; mode == AuthMode.LOGIN -> R.string.login; else -> R.string.activate })) }
                    // The divider row and the switch to registration appear only in login mode.
                    if (mode == AuthMode.LOGIN) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            HorizontalDivider(Modifier.weight(1f), color = Color.White.copy(0.15f))
                            Text("  или  ", color = Color.White.copy(0.45f))
                            HorizontalDivider(Modifier.weight(1f), color = Color.White.copy(0.15f))
                        }
                        TextButton( onClick = { changeMode(AuthMode.REGISTER) }, modifier = Modifier.fillMaxWidth()) { Text("") }
                    }
                    // Shown only during the code stage, the same condition that lets the countdown
                    // effect run.
                    if (mode == AuthMode.REGISTER && registrationStage == RegistrationStage.CODES) {
                        // Resend is enabled only after the countdown reaches 0. Pressing it sets
                        // resendSeconds back to 60 and starts a new round of the countdown.
                        TextButton({ onResendRegistration(); resendSeconds = 60; resendRound += 1; otp = ""; localError = null }, Modifier.fillMaxWidth(), enabled = !busy && resendSeconds == 0) { Text(if (resendSeconds == 0) stringResource(R.string.resend_code) else stringResource(R.string.resend_code_in, resendSeconds)) }
                        // Resets the caller's registration flow and clears the OTP, but leaves
                        // mode at REGISTER, so the form goes back to whatever stage the caller
                        // reports next.
                        TextButton({ onResetRegistration(); otp = ""; localError = null }, Modifier.fillMaxWidth(), enabled = !busy) { Text("") }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // The exhaustive when gives each mode exactly one switch link. CODE and REGISTER both
            // lead back to login, and login leads to CODE.
            when (mode) {
                AuthMode.LOGIN -> TextButton(onClick = { changeMode(AuthMode.CODE) }, modifier = Modifier.fillMaxWidth()) { Text("") }
                AuthMode.CODE -> TextButton(onClick = { changeMode(AuthMode.LOGIN) }, modifier = Modifier.fillMaxWidth()) { Text("") }
                AuthMode.REGISTER -> TextButton(onClick = { changeMode(AuthMode.LOGIN) }, modifier = Modifier.fillMaxWidth()) { Text("") }
            }
            Spacer(Modifier.height(18.dp))
            // A fixed footer row that is shown in every mode.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Security, null, Modifier.padding(end = 8.dp), tint = Color.White.copy(0.55f))
                Text("Ваши данные защищены", color = Color.White.copy(0.55f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Stateless: each value comes in from AccountGateScreen and each edit goes back through a
 * callback, so the caller decides whether a change is kept. The registering flag changes the
 * identifier label, keyboard type and IME actions.
 */
@Composable
private fun AccountFields(
    mode: AuthMode,
    identifier: String,
    password: String,
    repeatPassword: String,
    showPassword: Boolean,
    enabled: Boolean,
    onIdentifierChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onRepeatPasswordChange: (String) -> Unit,
    onTogglePassword: () -> Unit,
    onDone: () -> Unit
) {
    val registering = mode == AuthMode.REGISTER
    // When registering, the identifier is treated as an email with the Email keyboard. Otherwise
    // it uses the login_identifier label and a text keyboard. Next moves focus to the password
    // field.
    OutlinedTextField(
        value = identifier,
        onValueChange = onIdentifierChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(stringResource(if (registering) R.string.email else R.string.login_identifier)) },
        leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = if (registering) KeyboardType.Email else KeyboardType.Text, imeAction = ImeAction.Next),
        shape = RoundedCornerShape(18.dp),
        singleLine = true
    )
    // When registering, this field's IME action is Next and the onDone action does not fire, so
    // the repeat field is the one that submits. When logging in, Done on this field submits
    // directly.
    OutlinedTextField(
        value = password,
        onValueChange = onPasswordChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("") },
        leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
        trailingIcon = {
            IconButton(onClick = onTogglePassword) {
                // The trailing icon shows the opposite state, so VisibilityOff appears while the
                // password is visible.
                Icon(if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, contentDescription = if (showPassword) "Скрыть пароль" else "Показать пароль")
            }
        },
        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = if (registering) ImeAction.Next else ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = RoundedCornerShape(18.dp),
        singleLine = true
    )
    // The password hint and confirmation field exist only while registering. The confirmation
    // shares the visibility toggle with the main password field.
    if (registering) {
        Text(stringResource(R.string.password_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The last field of the registration form, so its Done key calls onDone.
        OutlinedTextField(
            value = repeatPassword,
            onValueChange = onRepeatPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("") },
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true
        )
    }
}

/**
 * Takes an already filtered OTP and reports a new value on every edit. Reaching six digits
 * triggers onDone without a key press.
 */
@Composable
private fun OtpField(
    otp: String,
    enabled: Boolean,
    onOtpChange: (String) -> Unit,
    onDone: () -> Unit
) {
    // The NumberPassword keyboard limits most typed input to digits, but pasted text can still
    // contain other characters, so filtering here remains necessary.
    OutlinedTextField(
        value = otp,
        onValueChange = {
            val clean = it.filter(Char::isDigit).take(6)
            onOtpChange(clean)
            if (clean.length == 6) onDone()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
        placeholder = { Text("") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true
    )
    // The counter reflects the stored value, so it reads 0/6 through 6/6 and never exceeds 6.
    Text("${otp.length}/6", Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
}

/**
 * The JvmName gives this function the JVM name AccountGateScreen$submit. All inputs arrive as
 * state holders, so the function reads current values at call time rather than values captured
 * during composition.
 */
@JvmName("AccountGateScreen\$submit")
internal fun submitAccountGate(
    busy: Boolean,
    registrationStage: RegistrationStage,
    focus: FocusManager,
    onSubmit: (AuthAction, String, String, String) -> Unit,
    onStartRegistration: (String, String) -> Unit,
    onCompleteRegistration: (String) -> Unit,
    modeState: MutableState<AuthMode>,
    otpState: MutableState<String>,
    emailOrIdentifierState: MutableState<String>,
    passwordState: MutableState<String>,
    repeatPasswordState: MutableState<String>,
    activationCodeState: MutableState<String>,
    localErrorState: MutableState<AuthValidationError?>
) {
    // Read-only delegates read each state's value at the moment of access. Only localError is
    // declared var, because this function writes the validation result back into it.
    val mode by modeState
    val otp by otpState
    val emailOrIdentifier by emailOrIdentifierState
    val password by passwordState
    val repeatPassword by repeatPasswordState
    val activationCode by activationCodeState
    var localError by localErrorState
    // Returns without touching localError, so a submit while busy leaves any shown error as it is.
    if (busy) return
    // The code stage validates only the OTP, and every other case validates the full form through
    // AuthValidation.check. A non-null result is stored for the screen to display.
    localError = if (mode == AuthMode.REGISTER && registrationStage == RegistrationStage.CODES) {
        AuthValidation.checkOtp(otp)
    } else {
        AuthValidation.check(mode, emailOrIdentifier, password, repeatPassword, activationCode)
    }
    // On failure the function stops before clearing focus and before any callback, so the keyboard
    // stays open on the form.
    if (localError != null) return
    focus.clearFocus()
    // Each mode sends only what it needs. LOGIN sends the identifier and password with an empty
    // code, and CODE sends only the activation code. REGISTER starts registration from the details
    // stage and completes it with the OTP from any other stage.
    when (mode) {
        AuthMode.LOGIN -> onSubmit(AuthAction.LOGIN, emailOrIdentifier, password, "")
        AuthMode.CODE -> onSubmit(AuthAction.ACTIVATE, "", "", activationCode)
        AuthMode.REGISTER -> if (registrationStage == RegistrationStage.DETAILS) {
            onStartRegistration(emailOrIdentifier, password)
        } else {
            onCompleteRegistration(otp)
        }
    }
}
