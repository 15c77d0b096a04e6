package com.bratavan.prisma

import com.bratavan.firebase.AppContext
import com.bratavan.udo.android.R
import io.sentry.Sentry
import io.sentry.SentryClient
import io.sentry.android.AndroidSentryClientFactory
import org.a.b.k
import org.a.b_2

class Application: android.app.Application() {

    /**
     * Forwards errors reported through b_2 to Sentry, after printing the stack trace locally.
     */
    private class ErrorReporter(private val client: SentryClient): b_2 {
        override fun a(type: b_2.a_2?, exception: Exception?) {
            // A null exception throws here, before anything is sent.
            exception!!.printStackTrace()
            client.sendException(exception)
        }
    }

    override fun onCreate() {
        super.onCreate()

        val client = Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.io/SENTRY_PROJECT_ID", AndroidSentryClientFactory(this))
        client.a(getString(R.string.prisma_commit))
        val extra = client.extra
        extra.put("PrismaCommit", getString(R.string.prisma_commit))
        extra.put("PrismaBranch", getString(R.string.prisma_branch))

        // Registers the reporter before AppContext is set, so errors raised during that setup are
        // reported too.
        k.a(ErrorReporter(client))
        AppContext.setApplication(this)

    }

}
