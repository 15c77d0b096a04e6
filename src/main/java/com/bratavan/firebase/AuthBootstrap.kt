package com.bratavan.firebase

import org.jdeferred.Promise

/**
 * Startup of the data layer: sign-in, then the build authorization.
 */
object AuthBootstrap {
    /**
     * Builds the repository, which starts the sign-in.
     */
    fun prepare() {
        // Reading instance is what triggers construction; the value itself is discarded.
        FirebaseRepository.instance
    }

    /**
     * Fails when the build is not authorized (see AppConfig.authorize).
     */
    @Suppress("UNCHECKED_CAST")
    fun start() = AppConfig.instance.authorize() as Promise<Unit, Any?, Unit>
}
