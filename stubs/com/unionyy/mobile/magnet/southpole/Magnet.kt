// Stand-in for the account SDK, a sign-in service: an in-memory account server. Each openId keeps
// its uid; a banned openId or a refused token fails the login.
package com.unionyy.mobile.magnet.southpole

import com.unionyy.mobile.magnet.core.login.AuthCallback
import com.unionyy.mobile.magnet.core.state.InterruptState
import com.unionyy.mobile.magnet.core.state.LoginState
import com.unionyy.mobile.magnet.core.state.LogoutState
import com.unionyy.mobile.magnet.core.state.State
import com.unionyy.mobile.magnet.core.state.ThirdPartyInfo
import java.util.UUID

object Magnet {
    private var state: State = LogoutState()
    private var webToken: String? = null
    private val uids = HashMap<String, Long>()
    private val banned = HashSet<String>()
    private val refusals = HashMap<String, Int>()

    fun getCurrentState() = state

    fun isLogin() = state is LoginState

    fun login(openId: String, token: String, callback: AuthCallback) {
        val refused = refusals[token] ?: 0
        when {
            openId in banned -> callback.onFail("账号已被封禁")
            refused > 0 -> {
                refusals[token] = refused - 1
                callback.onFail("token refused")
            }
            else -> {
                val isNewUser = openId !in uids
                val uid = uids.getOrPut(openId) { uids.size + 10001L }
                state = LoginState(uid, ThirdPartyInfo(openId))
                webToken = UUID.randomUUID().toString()
                callback.onSuccess(uid, UUID.randomUUID().toString(), isNewUser)
            }
        }
    }

    fun logout() {
        state = LogoutState()
        webToken = null
    }

    fun getWebToken() = webToken

    /** The network drops. */
    fun interrupt() {
        logout()
        state = InterruptState()
    }

    fun ban(openId: String) {
        banned += openId
    }

    /** The next [times] logins with [token] fail. */
    fun refuseToken(token: String, times: Int) {
        refusals[token] = times
    }

    /** Back to a fresh server: logged out, nobody banned, no token refused. */
    fun reset() {
        logout()
        banned.clear()
        refusals.clear()
    }
}
