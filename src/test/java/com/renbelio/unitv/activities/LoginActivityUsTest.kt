/*
 * Robolectric tests of the sign-in screen against the local server from standIn, each changing the
 * server's data to force one outcome. Most tests go through refusal and read the toast once the
 * progress panel closes. Success is judged by the activity finishing, the started MainActivity,
 * and what landed in preferences, files and AppStorage.
 */
package com.renbelio.unitv.activities

import android.content.Context
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.view.View
import com.google.gson.JsonArray
import com.renbelio.unitv.R
import com.renbelio.unitv.launchApp
import com.renbelio.unitv.signIn
import com.renbelio.unitv.standIn
import com.renbelio.unitv.view
import com.renbelio.unitv.waitFor
import com.renbelio.unitv.utils.AppStorage
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityUsTest {
    private fun LoginActivityUs.panelShown() = view(R.id.modalProgressContainer).visibility == View.VISIBLE

    // Signs in, waits for the panel to close and gives the start of the toast
    private fun LoginActivityUs.refusal(user: String, pass: String): String? {
        // Clearing first keeps a toast from an earlier call from being returned.
        ShadowToast.reset()
        signIn(user, pass)
        waitFor { !panelShown() }
        // E.g. "Falha ao autenticar. x" gives "Falha ao autenticar"; a toast with no '.' is
        // returned whole.
        return ShadowToast.getTextOfLatestToast()?.substringBefore('.')
    }

    @Test
    fun opensWithFormAndAsksForBothFields() {
        val login = launchApp()
        // No server is started here, so a password of one space must be refused as empty before
        // any request.
        assertFalse(login.isFinishing || login.actionBar!!.isShowing || login.panelShown())
        assertEquals(View.VISIBLE, login.view(R.id.btnEntrar).visibility)
        assertEquals("Preencha usuário e senha", login.refusal("demo", " "))
    }

    @Test
    fun signsInOnTheFirstServerThatAccepts() = standIn { get("dns").asJsonArray.add("{self}./") }.use { server ->
        val login = launchApp()
        val prefs = login.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
        val saved = mutableListOf<String?>()
        // Records every write of baseUrl, so the test can check it was saved once and not once per
        // server tried.
        val listener = OnSharedPreferenceChangeListener { _, key -> if (key == "baseUrl") saved += prefs.getString(key, "") }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        login.signIn("demo", "demo123")
        waitFor { login.isFinishing }
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals(listOf(prefs.getString("baseUrl", null)), saved)
        // A prefix check, because the saved address may keep the "./" tail.
        assertTrue(saved[0]!!.startsWith(server.url))
        assertEquals("demo", prefs.getString("username", null))
        assertTrue(prefs.getBoolean("isLoggedIn", false))
        assertTrue(File(login.filesDir, "vod_streams.json").readText().contains("Filme 1"))
        assertEquals(listOf("Comédia"), AppStorage.seriesCategories.map { it.categoryName })
    }

    @Test
    fun derivesSeriesCategoriesWhenTheServerHasNone() = standIn { remove("get_series_categories") }.use {
        val login = launchApp()
        login.signIn("demo", "demo123")
        waitFor { login.isFinishing }
        assertEquals(listOf("Comédia", "Drama"), AppStorage.seriesCategories.map { it.categoryName })
    }

    @Test
    fun refusesAccountsThatCannotSignIn() {
        val login = launchApp()
        standIn().use {
            // Wrong password, expired and inactive accounts from the data file; the pair itself is
            // the assertion message.
            for (user in listOf("demo:errada", "expirado:demo123", "inativo:demo123")) {
                val (name, pass) = user.split(":")
                assertEquals(user, "Falha ao autenticar", login.refusal(name, pass))
            }
        }
        // Valid credentials with all three content lists empty must also be refused.
        standIn { listOf("get_live_streams", "get_vod_streams", "get_series").forEach { add(it, JsonArray()) } }.use {
            assertEquals("Falha ao autenticar", login.refusal("demo", "demo123"))
        }
    }

    @Test
    fun refusesWithoutServerList() {
        val login = launchApp()
        val noList = "Nenhuma DNS válida encontrada ou falha ao buscar a lista"
        // An empty list and a 404 for the list give the same message.
        standIn { add("dns", JsonArray()) }.use { assertEquals(noList, login.refusal("demo", "demo123")) }
        standIn { remove("dns") }.use { assertEquals(noList, login.refusal("demo", "demo123")) }
        // Closing right away still leaves that server's client in RetrofitClient, so the request
        // finds nothing listening.
        standIn().close()
        assertEquals("Erro de conexão com o servidor de DNS", login.refusal("demo", "demo123"))
    }

    @Test
    fun cancelsTheSignIn() = standIn().use {
        val login = launchApp()
        login.signIn("demo", "demo123")
        login.view(R.id.btnCancelModal).performClick()
        assertEquals("Operação cancelada pelo usuário", ShadowToast.getTextOfLatestToast())
        login.signIn("demo", "demo123")
        // Back during sign-in cancels with its own shorter message.
        login.onBackPressed()
        assertEquals("Operação cancelada", ShadowToast.getTextOfLatestToast())
        // Runs the looper for three seconds with a condition that never holds, letting any late
        // result arrive before the checks.
        waitFor(3_000) { false }
        assertFalse(login.panelShown() || login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
        // With nothing running, back closes the screen.
        login.onBackPressed()
        assertTrue(login.isFinishing)
    }
}
