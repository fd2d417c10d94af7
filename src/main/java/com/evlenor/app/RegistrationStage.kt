package com.evlenor.app

/**
 * Two-step registration: DETAILS asks for email and password, CODES for the emailed code.
 */
enum class RegistrationStage { DETAILS, CODES }
