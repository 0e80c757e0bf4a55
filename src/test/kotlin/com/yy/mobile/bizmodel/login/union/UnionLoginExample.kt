/*
 * Runs the vivo union login end to end under Robolectric and prints results instead of asserting
 * them. After setting up the Application, an activity and a vivo account, it shows the dialog,
 * syncs, then fetches tokens before and after a refresh. The main looper is idled after each
 * asynchronous call so queued work finishes before the next print.
 */
package com.yy.mobile.bizmodel.login.union

import android.app.Activity
import android.os.Looper
import com.unionyy.mobile.vivo.sdk.VivoAccount
import com.yy.mobile.util.activity.YYActivityManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * A caller of the union login, run by `mvn -B test -Dtest=UnionLoginExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UnionLoginExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // The app's start and the phone: the Application, an activity, a vivo account.
        YYActivityManager.INSTANCE.init(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        VivoAccount.account = Pair("vivo-open-id", "vivo-token")
        val mainLooper = shadowOf(Looper.getMainLooper())

        val loginUtil: UnionLoginUtil = VivoLoginUtil()
        loginUtil.showLoginDialog(activity)
        println("vivo dialog shown on: ${VivoAccount.dialogActivity}")

        // Moves the clock forward 4 s so this sync is not dropped by the 3000 ms rule the test
        // class checks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        loginUtil.synchronizeUnionLoginState { println("sync failed") }
        mainLooper.idle()
        println("bound to vivo (uid, web token): ${VivoAccount.bound}")
        println("getUnionOpenId(): ${loginUtil.getUnionOpenId()}")

        // The second fetch is expected to come from the 10-second cache, not a new vivo request.
        repeat(2) {
            loginUtil.getUnionToken().subscribe { token -> println("getUnionToken(): $token") }
            mainLooper.idle()
        }
        loginUtil.refreshToken()
        println("refreshToken()")
        loginUtil.getUnionToken().subscribe { token -> println("getUnionToken(): $token") }
        mainLooper.idle()
    }
}
