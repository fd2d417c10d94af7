/*
 * Signals a non-2xx API reply, exposing its HTTP status as statusCode.
 */
package com.evlenor.app

import java.io.IOException

class ApiException(val statusCode: Int) : IOException("API request failed")
