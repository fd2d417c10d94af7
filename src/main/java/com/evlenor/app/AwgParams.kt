package com.evlenor.app

/** AmneziaWG obfuscation params. */
data class AwgParams(
    val jc: Int, val jmin: Int, val jmax: Int,
    val s1: Int, val s2: Int, val s3: Int, val s4: Int,
    val h1: String, val h2: String, val h3: String, val h4: String
)
