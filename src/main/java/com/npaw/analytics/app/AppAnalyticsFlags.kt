/*
 * Answers whether app analytics is active: true only while the shared Session is started and not
 * yet expired.
 */
package com.npaw.analytics.app

import com.npaw.analytics.session.Session

internal open class AppAnalyticsFlags {

    private val session: Session

    internal constructor(session: Session) {
        this.session = session
    }

    fun isStarted(): Boolean {
        return session.isStarted && !session.isExpired
    }
}
