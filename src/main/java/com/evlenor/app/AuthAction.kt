/*
 * Three authentication modes; declaration order determines each constant's ordinal.
 */
package com.evlenor.app

enum class AuthAction { LOGIN, REGISTER, ACTIVATE }
