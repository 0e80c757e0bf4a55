/*
 * An error by domain and code, with an optional message text.
 */
package com.yymobile.core

data class CoreError(val domain: Domain, val code: Int, val message: String? = null) {
    enum class Domain { Auth }
}
