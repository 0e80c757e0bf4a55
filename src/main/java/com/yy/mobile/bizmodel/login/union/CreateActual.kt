package com.yy.mobile.bizmodel.login.union

import com.unionyy.mobile.vivo.api.YY2VVLoginAction
import java.util.ServiceLoader

/**
 * The YY2VVLoginAction that the build carries (registered under META-INF/services), or null.
 */
fun createActual(): YY2VVLoginAction? =
    ServiceLoader.load(YY2VVLoginAction::class.java, YY2VVLoginAction::class.java.classLoader).firstOrNull()
