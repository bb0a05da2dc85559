/*
 * Derives the screen to show from the persisted session and the system permissions, and keeps
 * background work in line with that screen. A SharedPreferences listener calls recompute, which
 * republishes the mirrored flows. Only when the screen value actually changes does it call
 * onScreenChanged, which adjusts status polling, the gateway service and the periodic device
 * snapshot. Login and registration run on the IO dispatcher, reset the previous account's data and
 * then save the new credentials. Logout runs in BackgroundWork.scope and reports back on Main,
 * while onStart and onStop gate polling on whether the app is in the foreground.
 */
package com.alvidex.gateway.ui

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.device.DeviceInfo
import com.alvidex.gateway.device.DeviceSnapshot
import com.alvidex.gateway.engine.BackgroundWork
import com.alvidex.gateway.engine.ClockSync
import com.alvidex.gateway.engine.DropAckLedger
import com.alvidex.gateway.engine.GatewayGuard
import com.alvidex.gateway.engine.GatewayService
import com.alvidex.gateway.engine.GatewayStatus
import com.alvidex.gateway.engine.GatewaySync
import com.alvidex.gateway.engine.ServiceWatchdogWorker
import com.alvidex.gateway.fcm.FcmToken
import com.alvidex.gateway.net.ApiClient
import com.alvidex.gateway.net.ApiException
import com.alvidex.gateway.net.Protocol
import com.alvidex.gateway.util.PermissionsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel unique portant toute l’interface : l’écran affiché est déterminé par l’état persisté
 * ([Session]) et les permissions système. À chaque changement des préférences
 * ([SharedPreferences]), l’écran est recalculé et la surveillance du compte adaptée.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val session = Session.get(app)
    private val db = GatewayDatabase.get(app)

    /**
     * Both jobs are kept so that a later start can test isActive instead of launching a second
     * loop; inForeground changes only in onStart and onStop.
     */
    private var deviceJob: Job? = null
    private var pollJob: Job? = null
    private var inForeground = false

    /**
     * Property initializers run in declaration order, so session must stay declared above this
     * line because computeScreen reads it during construction.
     */
    private val _screen = MutableStateFlow(computeScreen())
    val screen: StateFlow<AppScreen> = _screen.asStateFlow()

    /**
     * Seeding info from the stored notice lets a notice saved while no UI existed show on the
     * first display.
     */
    private val _auth = MutableStateFlow(AuthUiState(info = session.authNotice))
    val auth = _auth.asStateFlow()

    private val _pollError = MutableStateFlow<String?>(null)
    val pollError = _pollError.asStateFlow()

    private val _logout = MutableStateFlow(LogoutUiState())
    val logoutState = _logout.asStateFlow()

    private val _username = MutableStateFlow(session.username)
    val username = _username.asStateFlow()

    private val _gatewayEnabled = MutableStateFlow(session.gatewayEnabled)
    val gatewayEnabled = _gatewayEnabled.asStateFlow()

    private val _permissions = MutableStateFlow(readPermissions())
    val permissions = _permissions.asStateFlow()

    private val _device = MutableStateFlow<DeviceSnapshot?>(null)
    val device: StateFlow<DeviceSnapshot?> = _device.asStateFlow()

    /**
     * Holding the listener in a field keeps a strong reference to it, since SharedPreferences
     * keeps registered listeners only weakly.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        // Tout changement de préférence remet l’état affiché à jour.
        recompute()
    }

    init {
        session.prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // recompute reacts only to changes, so the initial screen is handed over here once;
        // without this call a start on Home would launch neither the gateway nor the device
        // refresh.
        onScreenChanged(_screen.value)
    }

    override fun onCleared() {
        // Unregistering stops preference writes from calling recompute on a cleared instance whose
        // viewModelScope is already cancelled.
        session.prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onCleared()
    }

    // ---- État d’écran ----

    private fun computeScreen(): AppScreen {
        val context = getApplication<Application>()
        return ScreenSelection.compute(
            permissionsGranted = PermissionsHelper.canRunGateway(context),
            onboardingDone = session.onboardingDone,
            signedIn = session.signedIn,
            accountStatus = session.accountStatus
        )
    }

    /** Recalcule colonnes d’état, écran et surveillance ; publie seulement ce qui change. */
    private fun recompute() {
        _username.value = session.username
        _gatewayEnabled.value = session.gatewayEnabled
        _permissions.value = readPermissions()

        // Un avis nouveau enregistré dans la session est repris à l’affichage.
        session.authNotice?.let { notice ->
            if (_auth.value.info != notice && !_auth.value.busy) {
                _auth.value = AuthUiState(info = notice)
            }
        }

        val previous = _screen.value
        val current = computeScreen()
        // Example: going from Pending to Home stops polling, because Home is not a polled screen,
        // and keeps the device loop running, because startDeviceRefresh sees its job still active.
        if (current != previous) {
            // This must come before onScreenChanged, because updatePolling reads _screen.value
            // rather than its argument.
            _screen.value = current
            onScreenChanged(current)
        }
    }

    private fun onScreenChanged(current: AppScreen) {
        updatePolling()
        val alive = current == AppScreen.Home || current == AppScreen.Pending
        if (alive) {
            ensureGatewayRunning()
            startDeviceRefresh()
        } else {
            // The job is cancelled but not set to null; startDeviceRefresh tests isActive, so a
            // cancelled job is replaced on the next active screen.
            deviceJob?.cancel()
            // Hors des écrans actifs, le service encore lancé se synchronise avec le serveur.
            if (GatewayService.isRunning()) GatewayService.requestSync(getApplication())
        }
    }

    // ---- Authentification ----

    fun login(username: String, password: String) {
        val name = username.trim()
        // Only the username is trimmed; the password is checked and sent exactly as typed.
        if (name.isEmpty() || password.isEmpty()) {
            _auth.value = AuthUiState(error = "Renseigne ton nom d’utilisateur et ton mot de passe.")
            return
        }
        authenticate(register = false, username = name, password = password)
    }

    fun register(username: String, password: String, confirm: String) {
        val name = username.trim()
        val problem = when {
            // The first failing check wins, so a two-letter name reports the name error even when
            // the passwords also differ.
            !USERNAME_REGEX.matches(name) ->
                "Nom d’utilisateur invalide : 3 à 32 caractères (lettres, chiffres, _ . -)."

            password.length < 6 ->
                "Mot de passe trop court : 6 caractères minimum."

            // This counts UTF-8 bytes, not characters: 72 ASCII characters pass, while 30
            // characters of three bytes each make 90 bytes and are rejected.
            password.toByteArray(Charsets.UTF_8).size > 72 ->
                "Mot de passe trop long : 72 caractères maximum."

            password != confirm ->
                "Les mots de passe ne correspondent pas."

            else -> null
        }
        if (problem != null) {
            _auth.value = AuthUiState(error = problem)
            return
        }
        authenticate(register = true, username = name, password = password)
    }

    /** Efface l’avis de session et les messages affichés. */
    fun clearAuthMessages() {
        // The session is written only when a notice exists, which avoids a needless preference
        // write.
        if (session.authNotice != null) session.authNotice = null
        // Returning early leaves the busy flag and the state object untouched when there is
        // nothing to clear.
        if (_auth.value.error == null && _auth.value.info == null) return
        _auth.value = _auth.value.copy(error = null, info = null)
    }

    private fun authenticate(register: Boolean, username: String, password: String) {
        // The guard ignores a second tap while a request is in flight, and the new state drops any
        // earlier error or info.
        if (_auth.value.busy) return
        _auth.value = AuthUiState(busy = true)
        // Un avis devenu sans objet ne s’affiche plus non plus après une connexion.
        session.authNotice = null
        val app = getApplication<Application>()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val fcmToken = session.fcmToken
                        ?: FcmToken.fetch(app, 4L)?.also { session.fcmToken = it }
                    val sims = DeviceInfo.sims(app)
                    val identity = DeviceInfo.identity(app, fcmToken)
                    val api = ApiClient(null)
                    // t0 and t1 bracket only the network call, so the offset sees the request's
                    // round trip; previous = 0 keeps the old account's offset from carrying over.
                    val t0 = System.currentTimeMillis()
                    val response = if (register) {
                        api.register(username, password, identity, sims)
                    } else {
                        api.login(username, password, identity, sims)
                    }
                    val t1 = System.currentTimeMillis()

                    // Nouvelle session : le service, la base et les traces de l’ancien compte
                    // sont remis à zéro.
                    GatewayService.stop(app)
                    db.wipeAll()
                    DropAckLedger.clear(app)
                    GatewayStatus.resetForNewSession()

                    session.clockOffsetMs = ClockSync.offset(
                        server = response.serverTime,
                        sentAt = t0,
                        receivedAt = t1,
                        previous = 0
                    )
                    // The name returned by the server is preferred over the typed one, although
                    // the success message below still uses the typed name.
                    val identifier = response.username ?: username
                    // A device without a SIM stores a null fingerprint rather than a fingerprint
                    // of an empty list.
                    val fingerprint = if (sims.isEmpty()) null else Protocol.simFingerprint(sims)
                    session.saveAuth(
                        credentials = response.credentials,
                        deviceUuid = response.deviceUuid,
                        username = identifier,
                        accountStatus = response.accountStatus,
                        config = response.config,
                        simFingerprint = fingerprint
                    )
                    val message = if (register) {
                        "Compte créé : demande envoyée à l’administrateur"
                    } else {
                        "Connecté en tant que $username"
                    }
                    GatewayStatus.info(message)
                    // Programme la surveillance du service.
                    ServiceWatchdogWorker.schedule(app)
                }
                // This runs back on the main dispatcher; ensureGatewayRunning is called directly
                // because recompute starts the gateway only when the screen changes.
                _auth.value = AuthUiState()
                recompute()
                ensureGatewayRunning()
            } catch (e: ApiException) {
                // Network failures get a fixed hint, and every other API error shows the server's
                // own message.
                val message = if (e.isNetwork) {
                    "Serveur injoignable. Vérifie ta connexion Internet et réessaie."
                } else {
                    e.message
                }
                _auth.value = AuthUiState(error = message)
            } catch (e: Exception) {
                Log.e(TAG, "Authentification impossible", e)
                _auth.value = AuthUiState(error = "Une erreur inattendue est survenue. Réessaie.")
            }
        }
    }

    // ---- Déconnexion / surveillance du compte ----

    /** Une seule demande à la fois : un second appui ne doit jamais relancer la même déconnexion. */
    fun logout() {
        if (_logout.value.busy) return
        val app = getApplication<Application>()
        // Polling stops first so the heartbeat loop does not run during logout; updatePolling also
        // checks busy, so it cannot restart in the meantime.
        stopPolling()
        _logout.value = LogoutUiState(busy = true)
        // BackgroundWork.scope is not viewModelScope, so clearing this view model does not cancel
        // a logout that is already running.
        BackgroundWork.scope.launch {
            // En cas d’échec, le compte reste connecté et une erreur permet de réessayer.
            val result = try {
                GatewaySync.logout(app)
            } catch (e: Exception) {
                Log.e(TAG, "Déconnexion impossible", e)
                // Any unexpected exception is treated like a network failure, so the user keeps
                // the session and gets the retry message.
                GatewaySync.LogoutResult.NETWORK_ERROR
            }
            withContext(Dispatchers.Main) {
                when (result) {
                    GatewaySync.LogoutResult.DONE -> {
                        GatewayStatus.info("Déconnecté")
                        _logout.value = LogoutUiState()
                        _auth.value = AuthUiState()
                        recompute()
                    }
                    GatewaySync.LogoutResult.NETWORK_ERROR -> {
                        _logout.value = LogoutUiState(
                            error = "Déconnexion impossible pour le moment : le serveur est " +
                                "injoignable. Vérifie ta connexion Internet et réessaie. Les " +
                                "messages en attente ont été rendus au serveur et la passerelle " +
                                "reprend en attendant."
                        )
                        // La surveillance et la passerelle reprennent.
                        recompute()
                        // busy has just been cleared, and recompute calls updatePolling only on a
                        // screen change, so polling is resumed explicitly here.
                        updatePolling()
                        ensureGatewayRunning()
                    }
                }
            }
        }
    }

    fun dismissLogoutError() {
        // The state is replaced only when an error is showing, so a logout in progress is never
        // reset by this call.
        if (_logout.value.error != null) _logout.value = LogoutUiState()
    }

    /** Interroge le serveur tant que l’application est au premier plan et le compte en attente ou refusé. */
    private fun updatePolling() {
        val status = _screen.value
        // Example: in the foreground, signed in, not logging out and on Pending, the status is
        // checked every 5 seconds; moving to Home or going to the background cancels the loop.
        val shouldPoll = inForeground &&
            session.signedIn &&
            !_logout.value.busy &&
            (status is AppScreen.Pending || status is AppScreen.Rejected)
        if (shouldPoll) {
            // A test against true covers both a null job and one that has finished or been
            // cancelled.
            if (pollJob?.isActive != true) {
                pollJob = viewModelScope.launch {
                    while (isActive) {
                        // The first check runs at once, and only then does the loop wait
                        // POLL_INTERVAL_MS.
                        checkStatus()
                        delay(POLL_INTERVAL_MS)
                    }
                }
            }
        } else {
            stopPolling()
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        // Clearing the error keeps a stale message from showing after polling stops.
        _pollError.value = null
    }

    private suspend fun checkStatus() {
        // The sign-in state is checked again on every iteration, because the session may have
        // closed between two polls.
        if (!session.signedIn) return
        val app = getApplication<Application>()
        try {
            val outcome = withContext(Dispatchers.IO) { GatewaySync.heartbeat(app) }
            _pollError.value = null
            // Des tâches attendent : le service en cours les récupère tout de suite.
            if (outcome.result.pendingJobs > 0 && GatewayService.isRunning()) {
                GatewayService.requestJobs(app)
            }
        } catch (e: ApiException) {
            // Session refusée par le serveur : on la ferme ; sinon seule l’erreur est affichée.
            if (e.isUnauthorized) {
                withContext(Dispatchers.IO) { GatewaySync.onUnauthorized(app) }
            } else {
                _pollError.value = e.message
            }
        } catch (e: Exception) {
            Log.w(TAG, "Contrôle du statut impossible", e)
            // Unexpected failures are only logged and shown, and polling keeps going on the next
            // interval.
            _pollError.value = "Vérification impossible pour le moment."
        }
    }

    // ---- Permissions & onboarding ----

    private fun readPermissions(): PermissionsState {
        val context = getApplication<Application>()
        // Each flag is read fresh from the system on every call, so recompute picks up permissions
        // granted in system settings.
        return PermissionsState(
            sms = PermissionsHelper.hasSmsPermissions(context),
            phone = PermissionsHelper.hasPhoneStatePermission(context),
            notifications = PermissionsHelper.hasNotificationPermission(context),
            battery = PermissionsHelper.isIgnoringBatteryOptimizations(context)
        )
    }

    /** Relit les permissions et recalcule l’écran. */
    fun refreshPermissions() = recompute()

    fun finishOnboarding() {
        // Onboarding is marked done only when canRunGateway passes, and that preference write then
        // drives the screen change through recompute.
        if (!PermissionsHelper.canRunGateway(getApplication())) {
            // Permissions encore manquantes : seul l’affichage est rafraîchi.
            recompute()
            return
        }
        session.onboardingDone = true
        recompute()
    }

    // ---- Cycle de vie & bascule ----

    fun onStart() {
        inForeground = true
        updatePolling()
    }

    fun onStop() {
        inForeground = false
        updatePolling()
    }

    fun onResume() {
        recompute()
        val status = _screen.value
        // These are the same two active screens as in onScreenChanged; here the snapshot is read
        // on the calling thread, unlike the IO read in the refresh loop.
        if (status == AppScreen.Home || status == AppScreen.Pending) {
            ensureGatewayRunning()
            // Valeurs de l’appareil relues à chaque reprise.
            _device.value = DeviceInfo.snapshot(getApplication())
        }
    }

    fun setGatewayEnabled(enabled: Boolean) {
        val app = getApplication<Application>()
        // The flow is set directly as well, so the toggle reflects the choice at once.
        session.gatewayEnabled = enabled
        _gatewayEnabled.value = enabled
        if (enabled) {
            ensureGatewayRunning()
            return
        }
        // Passerelle coupée : le service encore lancé rend tout de suite ce qu’il détient.
        if (GatewayService.isRunning()) {
            GatewayService.requestSync(app)
            return
        }
        // Service absent : la relève en suspens, les messages en attente et les rapports
        // sont rendus au serveur directement.
        BackgroundWork.scope.launch {
            try {
                GatewaySync.drainOutstandingClaim(app)
            } catch (e: ApiException) {
                if (e.isUnauthorized) {
                    GatewaySync.onUnauthorized(app)
                    return@launch
                }
                Log.w(TAG, "Relève en suspens non récupérée : ${e.code}")
            }
            GatewaySync.returnPendingToServer(app)
            try {
                GatewaySync.flushCallbacks(app)
            } catch (e: ApiException) {
                if (e.isUnauthorized) GatewaySync.onUnauthorized(app)
            }
        }
    }

    private fun ensureGatewayRunning() {
        val app = getApplication<Application>()
        // The service is started only when GatewayGuard allows it and no instance is running, so
        // repeated calls start at most one.
        if (GatewayGuard.canRun(app) && !GatewayService.isRunning()) {
            GatewayService.start(app)
        }
    }

    private fun startDeviceRefresh() {
        // The early return keeps a single loop when onScreenChanged fires again between Home and
        // Pending.
        if (deviceJob?.isActive == true) return
        deviceJob = viewModelScope.launch {
            while (isActive) {
                _device.value = withContext(Dispatchers.IO) {
                    DeviceInfo.snapshot(getApplication())
                }
                delay(DEVICE_REFRESH_MS)
            }
        }
    }

    companion object {
        /**
         * With the anchors the whole name must match, for example "a.b" passes and "ab" or "a b"
         * fail.
         */
        private val USERNAME_REGEX = Regex("^[A-Za-z0-9_.-]{3,32}$")
        private const val POLL_INTERVAL_MS = 5_000L
        private const val DEVICE_REFRESH_MS = 30_000L
        private const val TAG = "MainViewModel"
    }
}
