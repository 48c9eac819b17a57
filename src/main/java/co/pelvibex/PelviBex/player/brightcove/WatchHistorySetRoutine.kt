package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the watch history document on IO and applies it on the main thread when one was found. */
internal suspend fun LessonPlayerLandscapeActivity.watchHistorySetRoutine(docId: Ref.ObjectRef<String>) {
   var watchHistoryDocument: Bundle? = null

   // The load runs off the main thread, and the result is read only after this block returns.
   withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
      watchHistoryDocument = watchHistorySetRequest(docId.element)
   }

   // When no document was loaded, nothing is applied; only a found document reaches the main
   // thread.
   watchHistoryDocument?.let {
      withContext(Dispatchers.Main) {
         watchHistorySetResult(it)
      }
   }
}
