/*
 * Names the three auth forms that AuthValidation.check tells apart.
 */
package com.evlenor.app

enum class AuthMode { LOGIN, REGISTER, CODE }
