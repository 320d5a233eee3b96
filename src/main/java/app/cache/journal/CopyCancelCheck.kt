package app.cache.journal

import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Tells a disk-cache copy loop to stop once its coroutine is cancelled. */
class CopyCancelCheck(
    input: InputStream,
    writeCache: WriteEntryAction,
    private val coroutineScope: CoroutineScope
) {
    operator fun invoke(): Boolean = !coroutineScope.isActive
}
