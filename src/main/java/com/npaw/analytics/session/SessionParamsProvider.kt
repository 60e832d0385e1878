/*
 * Gives the params repository the objects to read values from: the options, the session and its
 * SessionParams, then the core and its core params, in a new list on each call.
 */
package com.npaw.analytics.session

import com.npaw.core.CoreAnalytics
import com.npaw.core.options.AnalyticsOptions
import com.npaw.shared.core.params.repository.ParamsProviders

internal class SessionParamsProvider(

    private val analyticsOptions: AnalyticsOptions,
    private val core: CoreAnalytics,
    private val session: Session
) : ParamsProviders {

    override fun getProviders(): List<Any> {

        val providers = mutableListOf<Any>()
        providers += analyticsOptions
        providers += session
        providers += session.getSessionParams()
        providers += core
        providers += core.getCoreParams()

        return providers
    }
}
