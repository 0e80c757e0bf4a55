package com.unionyy.mobile.vivo.api

import android.content.Context
import com.yy.mobile.baseapi.YY2UnionLoginAction

/**
 * The vivo account, as the vivo flavour of the build carries it.
 */
interface YY2VVLoginAction : YY2UnionLoginAction {
    fun getToken(context: Context, callback: (openId: String?, token: String?) -> Unit)

    fun isVivoLogin(): Boolean

    fun bindAfterLogin(uid: Long, webToken: String?)
}
