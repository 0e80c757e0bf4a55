package com.yy.mobile.baseapi

import android.app.Activity

/**
 * A union channel's login, as a flavour of the build carries it.
 */
interface YY2UnionLoginAction {
    fun showLoginDialog(activity: Activity)
}
