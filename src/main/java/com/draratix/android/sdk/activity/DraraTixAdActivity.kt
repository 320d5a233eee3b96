/*
 * Opens the ad screen without putting the session in the intent. start stores the session in a
 * static map keyed by session id and passes only that id. onCreate removes the session from the
 * map and picks a view controller by offer type. Every later lifecycle callback, back press and
 * activity result is forwarded to that controller, and back falls through to the default when
 * there is none. Because a session is removed when claimed, a second onCreate for the same id
 * finds nothing and finishes.
 */
package com.draratix.android.sdk.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ad.schema.MraidAd
import app.ad.schema.WebTrafficOffer
import app.vast.actions.AdSessionView
import com.draratix.android.sdk.utility.DraraTixLog
import java.util.concurrent.ConcurrentHashMap

/** The ad screen: hosts the view controller for the offer's type ("vast", web traffic or mraid). */
class DraraTixAdActivity : Activity() {
    internal var viewController: DraraTixBaseViewController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = sessions.remove(intent.getLongExtra(EXTRA_SESSION_ID, -1L))
        // Order decides ties: web traffic is checked before the "vast" type and mraid last, so an
        // offer that matches several goes to the first.
        viewController = when {
            session == null -> null
            session.params.ad is WebTrafficOffer -> DraraTixWebTrafficViewController(this, session)
            session.params.ad.type == "vast" -> DraraTixVastViewController(this, session)
            session.params.ad is MraidAd -> DraraTixBaseViewController(this, session)
            else -> null
        }
        // The controller's onCreate returns Unit, never null, so the run block executes only when
        // no controller was chosen.
        viewController?.onCreate() ?: run {
            DraraTixLog.e("No ad screen for this session")
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        viewController?.onBackPressed() ?: super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewController?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        viewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewController?.onResume()
    }

    override fun onDestroy() {
        viewController?.onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SESSION_ID = "draratix_session_id"
        private val sessions = ConcurrentHashMap<Long, AdSessionView>()

        /** Opens the ad screen for [session]: the entry point of the show path. */
        internal fun start(context: Context, session: AdSessionView) {
            sessions[session.params.sessionId] = session
            val intent = Intent(context, DraraTixAdActivity::class.java).putExtra(EXTRA_SESSION_ID, session.params.sessionId)
            // A context that is not an activity has no task to start into, so Android needs
            // NEW_TASK there.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
