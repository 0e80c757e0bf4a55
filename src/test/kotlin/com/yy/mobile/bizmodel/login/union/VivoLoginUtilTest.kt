/*
 * Tests VivoLoginUtil through its UnionLoginUtil type against Magnet's in-memory account server
 * and the VivoAccount companion, both static, so setUp resets them, re-inits the activity manager
 * and subscribes to login-fail events on RxBus. Cases cover where the dialog appears or is
 * skipped, and how a sync logs in, binds, logs out or reports bans and refused tokens. They also
 * cover a 3000 ms sync throttle, a 10-second token cache, refresh and shared pending requests.
 * Each helper idles the main looper so posted work runs before assertions.
 */
package com.yy.mobile.bizmodel.login.union

import android.app.Activity
import android.os.Looper
import com.unionyy.mobile.magnet.core.login.AuthCallback
import com.unionyy.mobile.magnet.core.state.LoginState
import com.unionyy.mobile.magnet.southpole.Magnet
import com.unionyy.mobile.vivo.sdk.VivoAccount
import com.yy.mobile.RxBus
import com.yy.mobile.bizmodel.accesstoken.OauthToken
import com.yy.mobile.plugin.main.events.IAuthClient_onLoginFail_EventArgs
import com.yy.mobile.util.activity.YYActivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VivoLoginUtilTest {
    private val util: UnionLoginUtil = VivoLoginUtil()
    private val failCodes = mutableListOf<Int>()
    private var onLoginFailCalls = 0
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        YYActivityManager.INSTANCE.init(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Magnet.reset()
        // The companion outlives each test, so every VivoAccount field is set back here.
        VivoAccount.account = Pair("vivo-open-id", "vivo-token")
        VivoAccount.signedIn = false
        VivoAccount.dialogActivity = null
        VivoAccount.bound = null
        RxBus.getDefault().register(IAuthClient_onLoginFail_EventArgs::class.java).subscribe { failCodes += it.error.code }
        // The clock restarts with each test, the time of the last sync does not: pass it.
        clockStart += 20_000
        // Worked: the first test advances 20000 ms, the next 40000 ms, so each test's first sync
        // falls well past 3000 ms after any earlier sync; clockStart sits in the companion because
        // JUnit builds a new instance per test.
        ShadowSystemClock.advanceBy(Duration.ofMillis(clockStart))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun sync() {
        util.synchronizeUnionLoginState { onLoginFailCalls++ }
        idle()
    }

    private fun loggedInOpenId() = (Magnet.getCurrentState() as? LoginState)?.thirdPartyInfo?.openId

    /**
     * Logs in through Magnet directly, so the util sees a login that vivo did not make.
     */
    private fun loginWithoutVivo(openId: String) = Magnet.login(openId, "t", object : AuthCallback {
        override fun onSuccess(yyUid: Long, ticket: String, isNewUser: Boolean) {}
        override fun onFail(reason: String?) {}
    })

    /**
     * Counts the util's vivo request messages under tag LoginUtil; ShadowLog keeps every log of
     * the test.
     */
    private fun vivoRequests() = ShadowLog.getLogsForTag("LoginUtil").count { it.msg == "getUnionToken: request token from vivo" }

    private fun token(): OauthToken? {
        var result: OauthToken? = null
        util.getUnionToken().subscribe { t -> result = t }
        idle()
        return result
    }

    @Test
    fun showLoginDialogShowsTheDialogOnTheGivenOrCurrentActivity() {
        val current = Robolectric.buildActivity(Activity::class.java).setup().get()
        util.showLoginDialog(activity)
        assertSame(activity, VivoAccount.dialogActivity)
        // The first dialog signed vivo in; cleared so the second call shows a dialog instead of
        // syncing.
        VivoAccount.signedIn = false
        // An Application is no Activity, so the resumed activity, the one set up last, is
        // expected.
        util.showLoginDialog(RuntimeEnvironment.getApplication())
        assertSame(current, VivoAccount.dialogActivity)
    }

    @Test
    fun showLoginDialogStopsWhenLoggedInInterruptedOrWithoutAction() {
        loginWithoutVivo("yy-open-id")
        util.showLoginDialog(activity)
        assertNull(VivoAccount.dialogActivity)
        assertNull(ShadowToast.getTextOfLatestToast())

        Magnet.interrupt()
        util.showLoginDialog(activity)
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast())

        Magnet.logout()
        // A null action stands for a build without a vivo login action: a toast is expected, and
        // no dialog.
        val withoutAction = object : VivoLoginUtil() {
            override fun getAction() = null
        }
        withoutAction.showLoginDialog(activity)
        assertEquals("老哥你还没登录呢", ShadowToast.getTextOfLatestToast())
        assertNull(VivoAccount.dialogActivity)
    }

    @Test
    fun showLoginDialogSyncsInsteadWhenVivoIsSignedIn() {
        // Already signed in, the util is expected to skip the dialog and log in with the vivo
        // account.
        VivoAccount.signedIn = true
        util.showLoginDialog(activity)
        idle()
        assertNull(VivoAccount.dialogActivity)
        assertEquals("vivo-open-id", loggedInOpenId())
    }

    @Test
    fun syncLogsInWithTheVivoAccountAndBinds() {
        VivoAccount.signedIn = true
        sync()
        val state = Magnet.getCurrentState() as LoginState
        assertEquals("vivo-open-id", state.thirdPartyInfo?.openId)
        assertEquals(Pair(state.uid, Magnet.getWebToken()), VivoAccount.bound)
        assertEquals("vivo-open-id", util.getUnionOpenId())
    }

    @Test
    fun syncWithin3000msOfTheLastIsDropped() {
        // Worked: after this sync, one at +2999 ms is dropped and one at +3000 ms logs in.
        sync()
        VivoAccount.signedIn = true
        ShadowSystemClock.advanceBy(Duration.ofMillis(2999))
        sync()
        assertFalse(Magnet.isLogin())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        sync()
        assertEquals("vivo-open-id", loggedInOpenId())
    }

    @Test
    fun syncLogsOutWhenVivoIsNotSignedIn() {
        loginWithoutVivo("yy-open-id")
        sync()
        assertFalse(Magnet.isLogin())
    }

    @Test
    fun syncReportsABanWithCode2123() {
        VivoAccount.signedIn = true
        // A banned openId fails the login, expected as code 2123 once on the bus and once through
        // the callback.
        Magnet.ban("vivo-open-id")
        sync()
        assertEquals(listOf(2123), failCodes)
        assertEquals(1, onLoginFailCalls)
    }

    @Test
    fun syncRetriesOnceThenReportsCode2003() {
        VivoAccount.signedIn = true
        Magnet.refuseToken("vivo-token", 1)
        sync()
        assertEquals("vivo-open-id", loggedInOpenId())
        assertEquals(0, onLoginFailCalls)

        Magnet.logout()
        // Two refusals fail both the first try and its single retry, giving code 2003; the one
        // refusal earlier was absorbed by the retry.
        Magnet.refuseToken("vivo-token", 2)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        sync()
        assertFalse(Magnet.isLogin())
        assertEquals(listOf(2003), failCodes)
        assertEquals(1, onLoginFailCalls)
    }

    @Test
    fun unionTokenIsCachedFor10Seconds() {
        VivoAccount.signedIn = true
        // Worked: asked at t, served from cache at t+9999 ms, asked again at t+10000 ms, giving
        // two requests.
        assertEquals(OauthToken("vivo-open-id", "vivo-token"), token())
        ShadowSystemClock.advanceBy(Duration.ofMillis(9999))
        token()
        assertEquals(1, vivoRequests())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        token()
        assertEquals(2, vivoRequests())
    }

    @Test
    fun refreshTokenMakesTheNextCallAskVivo() {
        token()
        util.refreshToken()
        token()
        assertEquals(2, vivoRequests())
    }

    @Test
    fun callersWhileARequestIsPendingShareIt() {
        val results = mutableListOf<OauthToken>()
        // Both are built before either subscribes, and the second is subscribed first; one vivo
        // request must serve both.
        val first = util.getUnionToken()
        val second = util.getUnionToken()
        second.subscribe { t -> results += t }
        first.subscribe { t -> results += t }
        idle()
        assertEquals(2, results.size)
        assertEquals(1, vivoRequests())
    }

    @Test
    fun unionOpenIdIsNullWhenLoggedOut() {
        assertNull(util.getUnionOpenId())
    }

    companion object {
        private var clockStart = 0L
    }
}
