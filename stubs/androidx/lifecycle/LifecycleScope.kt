// Stand-in for androidx lifecycle-runtime's lifecycleScope: a main-thread scope cancelled when the activity is destroyed.
package androidx.lifecycle

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

val AppCompatActivity.lifecycleScope: CoroutineScope get() = scope
