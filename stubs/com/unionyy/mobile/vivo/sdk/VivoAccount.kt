// Stand-in for the vivo account SDK, a sign-in service: holds the phone's vivo account that the
// caller's setup gives it. Registered in META-INF/services, where createActual() finds it.
package com.unionyy.mobile.vivo.sdk

import android.app.Activity
import android.content.Context
import com.unionyy.mobile.vivo.api.YY2VVLoginAction

class VivoAccount : YY2VVLoginAction {
    /** Signs the account in, as if the user confirmed vivo's dialog. */
    override fun showLoginDialog(activity: Activity) {
        dialogActivity = activity
        signedIn = account != null
    }

    override fun getToken(context: Context, callback: (openId: String?, token: String?) -> Unit) {
        val (openId, token) = account?.takeIf { signedIn } ?: Pair(null, null)
        callback(openId, token)
    }

    override fun isVivoLogin() = signedIn

    override fun bindAfterLogin(uid: Long, webToken: String?) {
        bound = Pair(uid, webToken)
    }

    companion object {
        /** The phone's vivo account: openId and token. */
        var account: Pair<String, String>? = null
        var signedIn = false
        var dialogActivity: Activity? = null
        var bound: Pair<Long, String?>? = null
    }
}
