/*
 * Enum of third-party login kinds; only None exists here.
 */
package com.yy.mobile.bizmodel.login

enum class ThirdType { None }
