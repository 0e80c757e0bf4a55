/*
 * Pairs an openId with its token, compared by value in tests.
 */
package com.yy.mobile.bizmodel.accesstoken

data class OauthToken(val openId: String, val token: String)
