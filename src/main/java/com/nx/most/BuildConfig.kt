/*
 * Holds fixed version and build constants as compile-time values.
 */
package com.nx.most

object BuildConfig {
    const val XRAY_VERSION = "26.10.31"
    const val VERSION_NAME = "1.1.3"
    const val VERSION_CODE = 1
    const val DEBUG = false
    const val APPLICATION_ID = "com.nx.most"
}
