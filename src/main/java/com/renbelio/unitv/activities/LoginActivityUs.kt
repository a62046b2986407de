/*
 * Logs a user into a content server chosen from a list fetched at run time, then caches the
 * account's live, VOD and series data and opens MainActivity. A click on btnEntrar checks the
 * input and calls fetchDnsAndLogin, which downloads the domain list and starts one tryLoginWithDns
 * coroutine per domain inside a supervisorScope. Each attempt authenticates, fetches six content
 * lists in parallel, and only the first to flip the shared AtomicBoolean saves its data to
 * CacheManager, AppStorage and shared preferences. The modal helpers post every UI change to the
 * main thread, and loginJob lets the cancel button and Back abort the whole search.
 */
package com.renbelio.unitv.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.renbelio.unitv.R
import com.renbelio.unitv.data.MagX89eu as SecurityChecks
import com.renbelio.unitv.databinding.ActivityLoginUsBinding
import com.renbelio.unitv.models.SeriesCategory
import com.renbelio.unitv.models.UserApiResponse
import com.renbelio.unitv.network.RetrofitClient
import com.renbelio.unitv.utils.AppStorage
import com.renbelio.unitv.utils.CacheManager
import com.renbelio.unitv.utils.Xkdiu98e76ad as UrlChecker
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class LoginActivityUs : AppCompatActivity() {

    private lateinit var binding: ActivityLoginUsBinding
    /**
     * The modal views are bound in initModal, so none of them can be touched before onCreate
     * reaches that call.
     */
    private lateinit var modalProgressContainer: View
    private lateinit var modalProgressBar: View
    private lateinit var modalStatusMessage: TextView
    private lateinit var modalAdditionalMessage: TextView
    private lateinit var btnCancelModal: Button
    /**
     * Base address of the service that returns the server list; onCreate checks it before anything
     * else and getDnsApi uses it for every login.
     */
    private val dnsBaseUrl = "https://dns-list.example/"
    /**
     * Holds the running login coroutine so the cancel button and Back can cancel it; a new click
     * replaces the reference.
     */
    private var loginJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When UrlChecker.a returns false for dnsBaseUrl, the activity finishes before the layout
        // is inflated, so binding and the modal views stay uninitialised.
        if (!UrlChecker.a(dnsBaseUrl)) {
            finish()
            return
        }

        supportActionBar?.hide()
        // The sticky immersive flags hide both the navigation and status bars and let them
        // reappear only briefly after a swipe.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        binding = ActivityLoginUsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Keeps the display awake during the parallel logins and content downloads.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        initModal()

        binding.btnEntrar.setOnClickListener {
            // A false result from SecurityChecks.quickCheck stops the attempt with a toast before
            // any network call; tryLoginWithDns repeats the check for each server.
            if (!SecurityChecks.quickCheck()) {
                Toast.makeText(this, "Verificação de segurança falhou", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Both fields are trimmed, including the password, so a value of only spaces counts as
            // empty below.
            val user = binding.edtUser.text.toString().trim()
            val pass = binding.edtPass.text.toString().trim()

            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, "Preencha usuário e senha", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            fetchDnsAndLogin(user, pass)
        }

        checkSecurityBackground()
    }

    private fun checkSecurityBackground() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val securityLevel = SecurityChecks.getSecurityLevel()
                // A level of 1 or lower is only logged; login is not blocked by this background
                // check.
                if (securityLevel <= 1) {
                    Log.w("LoginActivityUs", "Low security level: $securityLevel")
                }
            } catch (e: Exception) {
                Log.e("LoginActivityUs", "Error in security check", e)
            }
        }
    }

    private fun initModal() {
        modalProgressContainer = findViewById(R.id.modalProgressContainer)
        modalProgressBar = findViewById(R.id.modalProgressBar)
        modalStatusMessage = findViewById(R.id.modalStatusMessage)
        modalAdditionalMessage = findViewById(R.id.modalAdditionalMessage)
        btnCancelModal = findViewById(R.id.btnCancelModal)

        // Hiding first re-enables btnEntrar; cancelling loginJob also cancels every per-server
        // child coroutine.
        btnCancelModal.setOnClickListener {
            hideModal()
            loginJob?.cancel()
            showError("Operação cancelada pelo usuário")
        }

        // Starts the activity with the modal hidden and the login button enabled, whatever the
        // layout declares.
        hideModal()
    }

    private fun showModal(
        message: String,
        additionalMessage: String? = null,
        showCancelButton: Boolean = true
    ) {
        // Every modal helper wraps its work in runOnUiThread because callers include coroutines on
        // Dispatchers.IO and worker threads.
        runOnUiThread {
            modalStatusMessage.text = message
            if (additionalMessage != null) {
                modalAdditionalMessage.text = additionalMessage
                modalAdditionalMessage.visibility = View.VISIBLE
            } else {
                modalAdditionalMessage.visibility = View.GONE
            }
            btnCancelModal.visibility = if (showCancelButton) View.VISIBLE else View.GONE
            modalProgressContainer.visibility = View.VISIBLE
            // Disabling btnEntrar while the modal is up prevents a second login job from being
            // launched over the first; hideModal enables it again.
            binding.btnEntrar.isEnabled = false
        }
    }

    private fun hideModal() {
        runOnUiThread {
            modalProgressContainer.visibility = View.GONE
            binding.btnEntrar.isEnabled = true
        }
    }

    private fun updateModalMessage(message: String) {
        runOnUiThread { modalStatusMessage.text = message }
    }

    private fun updateAdditionalMessage(message: String) {
        runOnUiThread {
            modalAdditionalMessage.text = message
            modalAdditionalMessage.visibility = View.VISIBLE
        }
    }

    private fun showCancelButton(show: Boolean) {
        runOnUiThread {
            btnCancelModal.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun fetchDnsAndLogin(user: String, pass: String) {
        showModal("Buscando servidores DNS...", "Isso pode levar alguns segundos", showCancelButton = true)

        // Runs in lifecycleScope, so the search also stops when the activity is destroyed.
        loginJob = lifecycleScope.launch {
            // Shared by every per-server attempt; it decides which single server's data is saved
            // and whether the modal is hidden at the end.
            val loginSuccessful = AtomicBoolean(false)
            try {
                val dnsApi = RetrofitClient.getDnsApi(dnsBaseUrl)
                val response = dnsApi.getRenbeLio()

                // A non-2xx reply, a null body or an empty list all end here; finally then hides
                // the modal.
                if (!response.isSuccessful || response.body().isNullOrEmpty()) {
                    showError("Nenhuma DNS válida encontrada ou falha ao buscar a lista.")
                    return@launch
                }

                val dnsList = response.body()!!
                updateModalMessage("Conectando aos servidores...")
                updateAdditionalMessage("Testando ${dnsList.size} servidores disponíveis")

                // All servers are tried in parallel; the first successful login wins
                supervisorScope {
                    dnsList.forEachIndexed { index, domain ->
                        if (loginSuccessful.get()) return@forEachIndexed

                        launch {
                            updateAdditionalMessage("Testando servidor ${index + 1}/${dnsList.size}")
                            val success = tryLoginWithDns(domain, user, pass, loginSuccessful)

                            if (success) {
                                withContext(Dispatchers.Main) {
                                    updateModalMessage("Login realizado com sucesso!")
                                    updateAdditionalMessage("Redirecionando para a aplicação...")
                                    // Leaves the success message visible for one second before
                                    // MainActivity opens.
                                    delay(1000)
                                    navigateToMain()
                                    // Cancelling the scope stops the other attempts;
                                    // supervisorScope then ends with a CancellationException,
                                    // which the catch rethrows, so the failure toast is skipped.
                                    this@supervisorScope.cancel()
                                }
                            }
                        }
                    }
                }

                // Reached only after every child finished without a winner.
                if (!loginSuccessful.get()) {
                    showError("Falha ao autenticar. Verifique usuário, senha ou tente mais tarde.")
                }

            } catch (e: Exception) {
                // Rethrown so that cancellation from the cancel button, Back or a winning server
                // is not reported as a DNS error.
                if (e is CancellationException) throw e
                e.printStackTrace()
                showError("Erro de conexão com o servidor de DNS.")
            } finally {
                // After a success the modal stays up because the activity is already finishing.
                if (!loginSuccessful.get()) {
                    hideModal()
                }
            }
        }
    }

    private suspend fun tryLoginWithDns(domain: String, user: String, pass: String, loginSuccessful: AtomicBoolean): Boolean {
        return try {
            if (!SecurityChecks.quickCheck()) return false

            // Each attempt uses an API built for its own domain; the shared client is reconfigured
            // only for the winner.
            val api = RetrofitClient.getApiForUrl(domain)
            val response = api.getUserInfo(user, pass)

            if (response.isSuccessful && response.body() != null) {
                // The body is read as raw text and parsed with Gson into UserApiResponse.
                val json = response.body()!!.string()
                val userInfoResponse = Gson().fromJson(json, UserApiResponse::class.java)
                val userInfo = userInfoResponse.userInfo

                // The status match ignores case, so "active" or "ACTIVE" pass; a missing userInfo
                // fails the attempt.
                if (userInfo != null && userInfo.status.equals("Active", ignoreCase = true)) {
                    if (userInfo.exp_date != null) {
                        // exp_date is in seconds and Date expects milliseconds, so 86400 becomes
                        // 86,400,000 ms, one day after the epoch; a null exp_date is treated as
                        // never expiring.
                        val expirationDate = Date(userInfo.exp_date * 1000)
                        if (expirationDate.before(Date())) {
                            return false
                        }
                    }

                    // All six requests start at once, so the wait is roughly that of the slowest;
                    // if one throws, the scope cancels the rest and the outer catch returns false.
                    return coroutineScope {
                        updateModalMessage("Carregando categorias...")

                        val liveCategoriesDeferred = async { api.getLiveCategories(user, pass) }
                        val liveStreamsDeferred = async { api.getLiveStreams(user, pass) }
                        val vodCategoriesDeferred = async { api.getVodCategories(user, pass) }
                        val vodStreamsDeferred = async { api.getVodStreams(user, pass) }
                        val seriesDeferred = async { api.getSeries(user, pass) }
                        val seriesCategoriesDeferred = async { api.getSeriesCategories(user, pass) }

                        updateModalMessage("Carregando conteúdos...")

                        val liveCategoriesResponse = liveCategoriesDeferred.await()
                        val liveStreamsResponse = liveStreamsDeferred.await()
                        val vodCategoriesResponse = vodCategoriesDeferred.await()
                        val vodStreamsResponse = vodStreamsDeferred.await()
                        val seriesResponse = seriesDeferred.await()
                        val seriesCategoriesResponse = seriesCategoriesDeferred.await()

                        // A failed response has a null body and becomes an empty list, so one
                        // missing list does not fail the login by itself.
                        val categorias = liveCategoriesResponse.body() ?: emptyList()
                        val canais = liveStreamsResponse.body() ?: emptyList()
                        val vodCategories = vodCategoriesResponse.body() ?: emptyList()
                        val vodStreams = vodStreamsResponse.body() ?: emptyList()
                        val series = seriesResponse.body() ?: emptyList()

                        updateModalMessage("Processando dados...")

                        // Without a category endpoint, categories are derived from the series list
                        val seriesCategories = if (seriesCategoriesResponse.isSuccessful) {
                            seriesCategoriesResponse.body() ?: emptyList()
                        } else {
                            // For series with category ids 3, 3 and 7 this yields two categories,
                            // each named after its first series or "Categoria 3", with -1 as the
                            // third value, sorted by name.
                            series.groupBy { it.categoryId }
                                .map { (catId, items) ->
                                    SeriesCategory(
                                        catId,
                                        items.firstOrNull()?.categoryName ?: "Categoria $catId",
                                        -1
                                    )
                                }
                                .sortedBy { it.categoryName ?: it.categoryId }
                        }

                        // An account whose live, VOD and series lists are all empty is treated as
                        // a failed login on this server.
                        if (canais.isEmpty() && vodStreams.isEmpty() && series.isEmpty()) {
                            return@coroutineScope false
                        }

                        // Only the first server to get here stores its data; if two finish
                        // together, the second sees true and returns false without writing
                        // anything.
                        if (!loginSuccessful.compareAndSet(false, true)) return@coroutineScope false

                        updateModalMessage("Salvando configurações...")

                        // All saving runs on the IO dispatcher, with the file cache written before
                        // the in-memory AppStorage copies.
                        withContext(Dispatchers.IO) {
                            CacheManager.saveUserInfo(this@LoginActivityUs, userInfo)
                            CacheManager.saveCategories(this@LoginActivityUs, categorias)
                            CacheManager.saveStreams(this@LoginActivityUs, canais)
                            CacheManager.saveVodCategories(this@LoginActivityUs, vodCategories)
                            CacheManager.saveVodStreams(this@LoginActivityUs, vodStreams)
                            CacheManager.saveSeries(this@LoginActivityUs, series)
                            CacheManager.saveSeriesCategories(this@LoginActivityUs, seriesCategories)

                            AppStorage.setUserInfo(userInfo)
                            AppStorage.setCategorias(categorias)
                            AppStorage.setCanais(canais)
                            AppStorage.setVodCategories(vodCategories)
                            AppStorage.setVodStreams(vodStreams)
                            AppStorage.setSeries(series)
                            AppStorage.setSeriesCategories(seriesCategories)

                            // The winning domain and the credentials are stored with isLoggedIn
                            // set to true; apply writes them in the background.
                            val editor = getSharedPreferences("UnitVPrefs", MODE_PRIVATE).edit()
                            editor.putString("baseUrl", domain)
                            editor.putString("username", user)
                            editor.putString("password", pass)
                            editor.putBoolean("isLoggedIn", true)
                            editor.apply()

                            RetrofitClient.configureRetrofit(domain)
                        }
                        return@coroutineScope true
                    }
                }
                false
            } else false
        } catch (e: Exception) {
            false
        }
    }

    private fun showError(message: String) {
        // Toast needs the main thread; every caller in this activity runs on it, either from a
        // click handler or from lifecycleScope's main dispatcher.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task removes this login screen from the back stack, so Back in MainActivity
        // cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // While a login is running, Back cancels it instead of leaving the screen.
        if (modalProgressContainer.visibility == View.VISIBLE) {
            hideModal()
            loginJob?.cancel()
            showError("Operação cancelada")
            return
        }
        super.onBackPressed()
    }
}
