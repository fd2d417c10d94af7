/*
 * Holds stateless checks for auth form input: regex tests for email and phone, a mode-dependent
 * check that returns the first rule broken, and an OTP format check. A null result means the input
 * passed.
 */
package com.evlenor.app

object AuthValidation {
    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    private val phonePattern = Regex("^\\+?[1-9]\\d{7,14}$")

    fun isValidEmail(value: String): Boolean = emailPattern.matches(value.trim())

    fun isValidPhone(value: String): Boolean {
        // Strips spaces, parentheses and hyphens first, so "+1 (555) 123-4567" becomes
        // "+15551234567", which matches a non-zero digit followed by 7–14 more.
        val normalized = value.trim().replace(" ", "").replace("(", "").replace(")", "").replace("-", "")
        return phonePattern.matches(normalized)
    }

    fun isValidIdentifier(value: String): Boolean =
        isValidEmail(value) || isValidPhone(value)

    fun check(
        mode: AuthMode,
        emailOrIdentifier: String,
        password: String,
        repeatPassword: String,
        code: String,
        phone: String = "",
    ): AuthValidationError? = when {
        // Only the first failure is returned. CODE mode tests only the code, LOGIN and REGISTER
        // both need a password of at least 8 characters, and only REGISTER compares the repeated
        // password.
        mode == AuthMode.CODE ->
            if (code.isBlank()) AuthValidationError.CODE else null
        mode == AuthMode.LOGIN && !isValidIdentifier(emailOrIdentifier) ->
            AuthValidationError.IDENTIFIER
        mode == AuthMode.REGISTER && !isValidEmail(emailOrIdentifier) ->
            AuthValidationError.EMAIL
        password.length < 8 ->
            AuthValidationError.PASSWORD_LENGTH
        mode == AuthMode.REGISTER && password != repeatPassword ->
            AuthValidationError.PASSWORD_MISMATCH
        else ->
            null
    }

    fun checkOtp(otp: String): AuthValidationError? =
        if (otp.length != 6 || !otp.all { it.isDigit() }) AuthValidationError.OTP else null
}
