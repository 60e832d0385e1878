package com.bratator.react.imageCache

import J3.u_2
import T2.d_2

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.fresco.FrescoModule

import g8.b_2
import g8.e_2

class FrescoModuleWithHttpCache(
    context: ReactApplicationContext
) : FrescoModule(
    context,
    true,
    createConfig(context)
) {

    companion object {

        /**
         * Lives in the companion because it runs as a superclass constructor argument, before any
         * instance exists.
         */
        fun createConfig(context: ReactApplicationContext): u_2 {
            // The NoOpImageCache factory gives a cache where every lookup misses and writes are
            // dropped.
            return FrescoModule.c(context)
                .S(g8.a_2())
                .R(g8.d_2())
                .Y(e_2(context))
                .X(
                    d_2.m(context)
                        .o(0)
                        .p(0)
                        .q(0)
                        .n()
                )
                .W(NoOpImageCache.getFactory())
                .T(false)
                .V(b_2())
                .a()
        }
    }
}
