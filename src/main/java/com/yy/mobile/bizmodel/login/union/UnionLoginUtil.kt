/*
 * Keeps the app's own Magnet login in step with a partner platform's login, and opens the
 * partner's login dialog when neither side is logged in. Subclasses supply the partner action, the
 * token source and the open id, and a null action turns off every entry point. showLoginDialog
 * hands off to synchronizeUnionLoginState when a partner login exists. That method throttles
 * calls, then logs out, checks the open id through checkOpenId, or starts retryUnionLogin.
 * retryUnionLogin fetches a token, logs in, and calls itself again after each failure until its
 * attempt limit, then posts a failure event and runs the caller's callback.
 */
package com.yy.mobile.bizmodel.login.union

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.unionyy.mobile.magnet.core.login.AuthCallback
import com.unionyy.mobile.magnet.core.state.InterruptState
import com.unionyy.mobile.magnet.core.state.LoginState
import com.unionyy.mobile.magnet.southpole.Magnet
import com.unionyy.mobile.spdt.annotation.SpdtExpect
import com.yy.mobile.RxBus
import com.yy.mobile.baseapi.YY2UnionLoginAction
import com.yy.mobile.bizmodel.accesstoken.OauthToken
import com.yy.mobile.bizmodel.login.ThirdType
import com.yy.mobile.plugin.main.events.IAuthClient_onLoginFail_EventArgs
import com.yy.mobile.ui.utils.SingleToastUtil
import com.yy.mobile.util.activity.YYActivityManager
import com.yy.mobile.util.log.MLog
import com.yymobile.core.CoreError
import io.reactivex.Single

/**
 * 联运登录管理
 */
@Suppress("EXPERIMENTAL_API_USAGE")
@SpdtExpect
abstract class UnionLoginUtil {
    protected val TAG = "LoginUtil"

    /**
     * A null result marks a build with no partner login; every public entry point returns early on
     * it.
     */
    protected abstract fun getAction(): YY2UnionLoginAction?

    abstract fun getUnionToken(): Single<OauthToken>

    /**
     * The default does nothing; subclasses that cache tokens override it to drop the cache.
     */
    open fun refreshToken() {}

    abstract fun getUnionOpenId(): String?

    protected open fun isThirdPartyLogin() = !getUnionOpenId().isNullOrBlank()

    /**
     * Returns early if Magnet is already logged in or interrupted. Otherwise, with a partner login
     * present it syncs state instead of showing UI.
     */
    open fun showLoginDialog(context: Context?) {
        val state = Magnet.getCurrentState()
        if (state is LoginState) {
            MLog.info(TAG, "showLoginDialog but yy already login.")
            return
        }
        if (state is InterruptState) {
            SingleToastUtil.showToast("网络不给力")
            return
        }
        getAction().let { action ->
            MLog.info(TAG, "action value is $action")
            if (action == null) {
                SingleToastUtil.showToast("老哥你还没登录呢")
                return
            }
            val openId = getUnionOpenId()
            MLog.info(TAG, "openId = $openId, yyIsLogin = ${Magnet.isLogin()}")
            if (isThirdPartyLogin()) {
                synchronizeUnionLoginState(onLoginFail = {})
                return
            }
            // A non-Activity context falls back to the foreground activity; if there is none, no
            // dialog is shown.
            val ctx: Activity? = if (context is Activity) context else YYActivityManager.INSTANCE.currentActivity
            MLog.info(TAG, "ctx value is $ctx, context value is $context")
            ctx?.let(action::showLoginDialog)
        }
    }

    /**
     * Locks on the instance, but the throttle timestamp lives in the companion, so the 3 s window
     * is shared by every instance.
     */
    @Synchronized
    open fun synchronizeUnionLoginState(onLoginFail: (() -> Unit)? = null) {
        if (getAction() == null) {
            MLog.info(TAG, "synchronizeUnionLoginState: not a integration package.")
            return
        }
        val current = SystemClock.elapsedRealtime()
        // Example: a sync at 10,000 ms and another at 12,500 ms gives 2,500 < 3,000, so the second
        // returns without updating the timestamp.
        if (current - lastSynchronizedTime < SynchronizedInterval) return
        lastSynchronizedTime = current
        getUnionOpenId().let { openId ->
            val isThirdPartyLogin = isThirdPartyLogin()
            // There are four cases. Both logged in means the open id is checked. Only Magnet
            // logged in means logout. Only the partner logged in means up to two login attempts
            // (tries 0 and 1). Neither logged in means nothing is done.
            if (Magnet.isLogin()) {
                if (!isThirdPartyLogin) {
                    MLog.info(TAG, "synchronizeUnionLoginState: openId = $openId but yy login.")
                    Magnet.logout()
                    return
                }
                checkOpenId(onLoginFail = { onLoginFail?.invoke() })
            } else {
                if (isThirdPartyLogin) {
                    MLog.info(TAG, "synchronizeUnionLoginState: openId = $openId but yy not login.")
                    retryUnionLogin(0, 1, onLoginFail = { onLoginFail?.invoke() })
                }
            }
        }
    }

    /**
     * Compares the partner's open id with the one stored in Magnet's LoginState. On a mismatch it
     * logs out and retries login with tries 0 to 3, four attempts in all. A blank id or missing
     * thirdPartyInfo leaves things unchanged.
     */
    protected open fun checkOpenId(onLoginFail: (() -> Unit)) {
        val actualOpenId = getUnionOpenId()
        MLog.info(TAG, "synchronizeUnionLoginState: checkOpenId openId = $actualOpenId.")
        if (actualOpenId.isNullOrBlank()) return
        val magnetState = Magnet.getCurrentState()
        if (magnetState is LoginState) {
            val thirdPartyInfo = magnetState.thirdPartyInfo
            if (thirdPartyInfo != null) {
                val expectOpenId = thirdPartyInfo.openId
                MLog.info(TAG, "synchronizeUnionLoginState: checkOpenId actualOpenId = $actualOpenId, expectOpenId = $expectOpenId.")
                if (expectOpenId != actualOpenId) {
                    Magnet.logout()
                    retryUnionLogin(0, 3, onLoginFail = onLoginFail)
                    return
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    protected open fun retryUnionLogin(
        currentRetryTime: Int,
        maxRetryTime: Int,
        onLoginFail: () -> Unit
    ) {
        // The count starts at 0, so the limit is reached only after maxRetryTime + 1 attempts.
        // Only then are the generic auth error 2003 and the callback fired.
        if (currentRetryTime > maxRetryTime) {
            RxBus.getDefault().post(
                IAuthClient_onLoginFail_EventArgs(CoreError(CoreError.Domain.Auth, 2003), ThirdType.None)
            )
            onLoginFail()
            return
        }
        if (!Magnet.isLogin() && isThirdPartyLogin()) {
            // Token errors become a blank token, so an error or a blank token ends the chain
            // silently. No retry is made and onLoginFail is not called.
            getUnionToken().onErrorReturnItem(OauthToken("", ""))
                .subscribe { (openId, token) ->
                    if (!Magnet.isLogin()) {
                        // only log in when a token is available
                        if (token.isNotBlank()) {
                            // Magnet.isLogin is checked again inside the callback because the
                            // token can arrive after another path has already logged in.
                            Magnet.login(openId, token, object : AuthCallback {
                                override fun onSuccess(yyUid: Long, ticket: String, isNewUser: Boolean) {
                                    pushBindThirdParty(openId, yyUid)
                                }

                                override fun onFail(reason: String?) {
                                    // A ban reason stops retrying at once and routes code 2123 to
                                    // the subclass hook before running the callback.
                                    if (reason != null && reason.contains("被封禁")) {
                                        onLoginFailForSpecialReason(2123)
                                        onLoginFail()
                                    } else {
                                        retryUnionLogin(currentRetryTime + 1, maxRetryTime, onLoginFail)
                                    }
                                }
                            })
                        }
                    }
                }
        }
    }

    /**
     * Hook called after a successful Magnet login; the base does nothing.
     */
    protected open fun pushBindThirdParty(openId: String, uid: Long) {

    }

    /**
     * Hook for login failures that must not be retried; the base does nothing.
     */
    protected open fun onLoginFailForSpecialReason(reason: Int) {

    }

    companion object {
        @Volatile
        private var lastSynchronizedTime = 0L
        /**
         * Minimum gap, in elapsed-realtime milliseconds, between two syncs that do any work.
         */
        private const val SynchronizedInterval = 3000L
    }
}
