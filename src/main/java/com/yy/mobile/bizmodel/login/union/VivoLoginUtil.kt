/*
 * Vivo implementation of the partner login. Its action comes from createActual, and whether a
 * partner login exists is read from that action, not from the open id. getUnionToken caches a
 * token for 10 s. Concurrent callers share one in-flight request through a BehaviorSubject, so the
 * vivo token call runs once per refresh. Login success binds the account through the action, and
 * the ban code 2123 is reported with a vivo-specific message.
 */
package com.yy.mobile.bizmodel.login.union

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.unionyy.mobile.magnet.core.state.InterruptState
import com.unionyy.mobile.magnet.core.state.LoginState
import com.unionyy.mobile.magnet.southpole.Magnet
import com.unionyy.mobile.spdt.annotation.SpdtActual
import com.unionyy.mobile.spdt.annotation.VIVO
import com.unionyy.mobile.vivo.api.YY2VVLoginAction
import com.yy.mobile.RxBus
import com.yy.mobile.bizmodel.accesstoken.OauthToken
import com.yy.mobile.bizmodel.login.ThirdType
import com.yy.mobile.plugin.main.events.IAuthClient_onLoginFail_EventArgs
import com.yy.mobile.ui.utils.SingleToastUtil
import com.yy.mobile.util.activity.YYActivityManager
import com.yy.mobile.util.log.MLog
import com.yymobile.core.CoreError
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.atomic.AtomicReference

@Suppress("EXPERIMENTAL_API_USAGE")
@SpdtActual(value = VIVO::class)
open class VivoLoginUtil : UnionLoginUtil() {
    /**
     * Built on first access without locking; a null value switches the whole login flow off.
     */
    private val actual: YY2VVLoginAction? by lazy(LazyThreadSafetyMode.NONE) {
        createActual()
    }

    override fun getAction() = actual

    /**
     * Holds the elapsed-realtime time the token was stored, paired with the token. Null means
     * there is no usable cache.
     */
    private val cacheToken = AtomicReference<Pair<Long, OauthToken>>()

    /**
     * Non-null only while a vivo token request is in flight. Later callers subscribe to it instead
     * of starting a second request.
     */
    @Volatile
    private var waitingResult: Subject<OauthToken>? = null

    /**
     * Clears the cache so the next getUnionToken goes to vivo. Any request already in flight is
     * not affected.
     */
    override fun refreshToken() {
        cacheToken.lazySet(null)
    }

    override fun getUnionToken(): Single<OauthToken> {
        return actual?.let { action ->
            synchronized(this) {
                val currentTime = SystemClock.elapsedRealtime()
                cacheToken.get()?.let {
                    // Example: a token cached at 5,000 ms is returned at 12,000 ms (7,000 <
                    // 10,000). At 16,000 ms it is cleared and a new request is made.
                    if (currentTime - it.first < CacheTime) {
                        MLog.info(TAG, "hit cache")
                        return Single.just(it.second)
                    } else cacheToken.set(null)
                }
                waitingResult?.let {
                    return it.firstOrError()
                }
                // Set under the lock before the request Single is returned, so callers arriving
                // later wait on it even before anyone subscribes.
                waitingResult = BehaviorSubject.create()
            }
            // Falls back to the application context when no activity is in the foreground.
            val ctx: Context = YYActivityManager.INSTANCE.currentActivity ?: YYActivityManager.INSTANCE.application
            return Single.create<OauthToken> { emitter ->
                MLog.info(TAG, "getUnionToken: request token from vivo")
                action.getToken(ctx) { openId, token ->
                    emitter.onSuccess(OauthToken(openId ?: "", token ?: ""))
                }
            }
                .doOnEvent { token, error ->
                    synchronized(this) {
                        // Under the same lock, a success is cached and forwarded to waiters, or an
                        // error is forwarded to them. The subject is then cleared so the next miss
                        // starts a new request.
                        if (token != null) {
                            cacheToken.set(Pair(SystemClock.elapsedRealtime(), token))
                            waitingResult?.onNext(token)
                        } else waitingResult?.onError(error)
                        waitingResult = null
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
        } ?: run {
            // Without an action the token request fails at once; retryUnionLogin turns this into a
            // blank token.
            MLog.error(TAG, "No implement for YY2VVLoginAction")
            Single.error(IllegalArgumentException("No implement for YY2VVLoginAction"))
        }
    }

    /**
     * Reads the open id stored in Magnet's own login state, so it is null whenever Magnet is not
     * logged in.
     */
    override fun getUnionOpenId(): String? {
        val state = Magnet.getCurrentState()
        if (state is LoginState) {
            state.thirdPartyInfo?.apply {
                return openId
            }
        }
        return null
    }

    /**
     * Overridden because getUnionOpenId is null before Magnet login. Without this override, the
     * "partner only" case could never be detected.
     */
    override fun isThirdPartyLogin() = actual?.isVivoLogin() ?: false

    /**
     * Binds the new YY uid and Magnet's web token to the vivo account once login succeeds.
     */
    override fun pushBindThirdParty(openId: String, uid: Long) {
        actual?.bindAfterLogin(uid, Magnet.getWebToken())
    }

    /**
     * Only code 2123 is reported, with a ban message; any other code is ignored.
     */
    override fun onLoginFailForSpecialReason(reason: Int) {
        if (reason == 2123) {
            RxBus.getDefault().post(
                IAuthClient_onLoginFail_EventArgs(
                    CoreError(
                        CoreError.Domain.Auth,
                        2123,
                        "当前操作失败，您的账号已被vivo封禁，如有疑问请联系客服处理"
                    ),
                    ThirdType.None
                )
            )
        }
    }

    /**
     * Same flow as the base class. The only difference is that a failed sync logs a message
     * instead of running an empty callback.
     */
    override fun showLoginDialog(context: Context?) {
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
                synchronizeUnionLoginState {
                    MLog.info(TAG, "onLoginFail")
                }
                return
            }
            val ctx = if (context is Activity) context else YYActivityManager.INSTANCE.currentActivity
            MLog.info(TAG, "ctx value is $ctx, context value is $context")
            ctx?.let(action::showLoginDialog)
        }
    }

    companion object {
        /**
         * Lifetime of a cached token, compared against elapsed realtime.
         */
        private const val CacheTime = 10 * 1000L // ms
    }

}
