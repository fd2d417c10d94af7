/*
 * Lists the reasons AuthValidation can reject auth form input.
 */
package com.evlenor.app

enum class AuthValidationError {
    IDENTIFIER,
    EMAIL,
    PHONE,
    PASSWORD_LENGTH,
    PASSWORD_MISMATCH,
    CODE,
    OTP,
}
