/*
 * requireNotEmpty throws IllegalArgumentException for null or empty text. checkSessionState throws
 * IllegalStateException unless f is true and h is false.
 */
package app.ad.util

import a.c.a.a.a.d.l

internal object Validation {
    object Om {
        object Preconditions {
            fun requireNotEmpty(value: String?, message: String) {
                require(!value.isNullOrEmpty()) { message }
            }

            fun checkSessionState(session: l) {
                check(session.f) { "AdSession is not started" }
                check(!session.h) { "AdSession is finished" }
            }
        }
    }
}
