package com.yy.mobile.plugin.main.events

import com.yy.mobile.bizmodel.login.ThirdType
import com.yymobile.core.CoreError

/**
 * Posted on RxBus when a login fails for good.
 */
class IAuthClient_onLoginFail_EventArgs(val error: CoreError, val thirdType: ThirdType)
