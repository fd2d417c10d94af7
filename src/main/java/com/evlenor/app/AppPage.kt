/*
 * Five fixed page constants; declaration order determines each constant's ordinal.
 */
package com.evlenor.app

enum class AppPage { HOME, SERVERS, ACCOUNT, SETTINGS, PREMIUM }
