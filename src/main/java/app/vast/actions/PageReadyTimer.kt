/*
 * Runs a one-shot timeout on the main thread and notifies a listener when it expires, unless it is
 * cancelled first. Each start launches its own timer as a child of a supervisor job whose parent
 * is the caller's job. Because of that, cancel stops every pending timer while the job itself
 * stays usable.
 */
package app.vast.actions

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class PageReadyTimer(
    scope: CoroutineScope,
    parentJob: Job? = scope.coroutineContext[Job],
    val job: Job = SupervisorJob(parentJob)
) : ReadyTimer, CoroutineScope {

    val scope = CoroutineScope(job + Dispatchers.Main + CoroutineName("PageReadyTimer"))
    var timerActive = false

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun start(delayMillis: Long, pageReadyTimeoutListener: PageReadyTimeoutListener) {
        launch {
            timerActive = true
            delay(delayMillis)
            if (isActive) {
                pageReadyTimeoutListener.onPageReadyTimeout()
            }
            timerActive = false
        }
    }

    override fun cancel() {
        // Cancelling only the children keeps the job active, so start can launch new timers
        // afterwards.
        job.cancelChildren()
        timerActive = false
    }
}
