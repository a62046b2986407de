/*
 * Shared Robolectric helpers for the sign-in tests, plus a manual run that prints what a sign-in
 * did. standIn must come first, so its client is in RetrofitClient before the activity builds any
 * API. launchApp then starts the launcher activity, signIn fills and submits the form, and waitFor
 * drives the main looper until the result shows.
 */
package com.renbelio.unitv

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renbelio.unitv.activities.LoginActivityUs
import com.renbelio.unitv.network.RetrofitClient
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

// Starts the stand-in servers with stubs/unitv-data.json, changed by the caller, and points the app's client at them
fun standIn(change: JsonObject.() -> Unit = {}): StandInServer {
    // The path is relative to the working directory. The change runs on the parsed object before
    // it is serialised, e.g. remove("dns") drops the server list.
    val data = JsonParser.parseString(File("stubs/unitv-data.json").readText()).asJsonObject.apply(change)
    // Swapping the app's client routes all later requests through the server's interceptor.
    return StandInServer(data.toString()).also { RetrofitClient.client = it.client }
}

// Starts the manifest's launcher activity as Android does
@Suppress("UNCHECKED_CAST")
fun launchApp(): LoginActivityUs {
    val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.renbelio.unitv")!!
    // The class is taken from the intent, so the test follows whatever the manifest marks as
    // launcher; setup drives create, start and resume.
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<LoginActivityUs>, intent)
        .setup().get()
}

fun LoginActivityUs.view(id: Int): View = findViewById(id)

fun LoginActivityUs.signIn(user: String, pass: String) {
    (view(R.id.edtUser) as TextView).text = user
    (view(R.id.edtPass) as TextView).text = pass
    view(R.id.btnEntrar).performClick()
}

// Runs the main looper, with its clock, until the condition holds
fun waitFor(millis: Long = 20_000, condition: () -> Boolean) {
    // Wall-clock deadline, so a condition that never holds just returns after the time runs out
    // and the caller's assertions decide.
    val end = System.currentTimeMillis() + millis
    while (!condition() && System.currentTimeMillis() < end) {
        // Advancing the looper's clock 100 ms per pass runs posted and delayed tasks, and the
        // short sleep lets network threads progress between passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

// The start: mvn -q test -Dtest=LoginStart -Duser=demo -Dpass=demo123
@RunWith(RobolectricTestRunner::class)
class LoginStart {
    @Test
    fun start() = standIn().use {
        val login = launchApp()
        // Missing properties give empty strings, which the form refuses.
        login.signIn(System.getProperty("user", ""), System.getProperty("pass", ""))
        waitFor { login.isFinishing || login.view(R.id.modalProgressContainer).visibility == View.GONE }
        println("Mensagem: ${ShadowToast.getTextOfLatestToast()}")
        println("Aberta: ${shadowOf(login).nextStartedActivity?.component?.className}")
        // The password key is dropped before the preferences are printed.
        println("UnitVPrefs: ${login.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE).all - "password"}")
    }
}
