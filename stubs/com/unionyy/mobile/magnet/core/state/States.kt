// Stand-in for the account SDK's login states.
package com.unionyy.mobile.magnet.core.state

open class State

class LogoutState : State()

class InterruptState : State()

class ThirdPartyInfo(val openId: String)

class LoginState(val uid: Long, val thirdPartyInfo: ThirdPartyInfo?) : State()
