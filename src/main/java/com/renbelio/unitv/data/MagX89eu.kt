/*
 * Runs three device checks on demand: no debugger attached, none of the listed su paths present,
 * and build tags free of test-keys.
 */
package com.renbelio.unitv.data

import android.os.Build
import android.os.Debug
import java.io.File

object MagX89eu {
    private val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su")

    private fun noDebugger() = !Debug.isDebuggerConnected()
    private fun notRooted() = suPaths.none { File(it).exists() }
    /**
     * A null Build.TAGS passes, since null != true.
     */
    private fun releaseBuild() = Build.TAGS?.contains("test-keys") != true

    /**
     * Needs the first two checks only, so test-keys builds still pass here.
     */
    fun quickCheck(): Boolean = noDebugger() && notRooted()

    // One point for each check passed: 3 is a normal device
    fun getSecurityLevel(): Int = listOf(noDebugger(), notRooted(), releaseBuild()).count { it }
}
