/*
 * Holds a private and public key, both Base64 strings from DeviceKeyProvider.
 */
package com.evlenor.app

data class DeviceKeys(val privateKey: String, val publicKey: String)
