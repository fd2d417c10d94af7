package com.evlenor.app

/**
 * The colour scheme the user picked in settings; SYSTEM follows the device.
 */
enum class ThemeChoice { SYSTEM, LIGHT, DARK }
