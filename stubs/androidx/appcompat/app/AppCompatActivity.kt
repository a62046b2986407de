// Stand-in for androidx AppCompat, which only Google's repository serves: a plain Activity with supportActionBar.
package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

open class AppCompatActivity : Activity() {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Gives the framework ActionBar here; AppCompat returns its own androidx ActionBar.
     */
    val supportActionBar: ActionBar? get() = actionBar

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
