// Stand-in for the build tool's flavour markers: annotations and a marker class only.
package com.unionyy.mobile.spdt.annotation

import kotlin.reflect.KClass

annotation class SpdtExpect

annotation class SpdtActual(val value: KClass<*>)

class VIVO
