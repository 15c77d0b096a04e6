/*
 * Sets up process-wide error reporting at app start: a Sentry client is created and tagged with
 * the commit and branch string resources, then wrapped in ErrorReporter and installed as
 * jdeferred's global callback exception handler, so exceptions thrown inside promise callbacks are
 * printed and sent to Sentry. The application instance is then handed to AppContext.
 */
package com.bratavan.prisma

import com.bratavan.firebase.AppContext
import com.bratavan.udo.android.R
import io.sentry.Sentry
import io.sentry.SentryClient
import io.sentry.android.AndroidSentryClientFactory
import org.jdeferred2.CallbackExceptionHandler
import org.jdeferred2.impl.GlobalConfiguration

class Application: android.app.Application() {

    /**
     * Forwards errors reported through jdeferred's CallbackExceptionHandler to Sentry, after printing the stack trace locally.
     */
    private class ErrorReporter(private val client: SentryClient): CallbackExceptionHandler {
        override fun handleException(type: CallbackExceptionHandler.CallbackType?, exception: Exception?) {
            exception!!.printStackTrace()
            client.sendException(exception)
        }
    }

    override fun onCreate() {
        super.onCreate()

        val client = Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.io/SENTRY_PROJECT_ID", AndroidSentryClientFactory(this))
        // The same commit resource serves as both Sentry's release and the PrismaCommit extra.
        client.release = getString(R.string.prisma_commit)
        val extra = client.extra
        extra.put("PrismaCommit", getString(R.string.prisma_commit))
        extra.put("PrismaBranch", getString(R.string.prisma_branch))

        GlobalConfiguration.setGlobalCallbackExceptionHandler(ErrorReporter(client))
        AppContext.setApplication(this)

    }

}
