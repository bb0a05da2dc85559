package com.alvidex.gateway

import android.Manifest
import android.app.Application
import android.os.Looper
import android.os.PowerManager
import androidx.startup.InitializationProvider
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.InstallId
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.device.DeviceInfo
import com.alvidex.gateway.engine.GatewayService
import com.alvidex.gateway.engine.GatewayStatus
import com.alvidex.gateway.engine.ServerLink
import com.alvidex.gateway.net.ApiClient
import com.alvidex.gateway.stubs.FakeAndroidKeyStore
import com.alvidex.gateway.stubs.FakeGatewayServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Drives the app under Robolectric as a phone's system and its user would: the stand-ins, the
 * grants, the services the app asks for. Shared by the tests and the start (AppLauncher).
 */
object Harness {

    /** One server stand-in per sandbox; the app reaches it through gateway.server.url. */
    val server: FakeGatewayServer by lazy {
        // The URL property is set only on first access, so this must run before the app reads
        // gateway.server.url.
        FakeGatewayServer().also { System.setProperty("gateway.server.url", it.url) }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    private var service: ServiceController<GatewayService>? = null

    /** Before the app is created (a @BeforeClass): keystore provider and server URL. */
    fun standIns() {
        FakeAndroidKeyStore.install()
        // Touching the lazy property starts the server and sets the URL.
        server
    }

    /** The user grants the four permissions. */
    fun grantAll() {
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
        )
        // The battery exemption is not a permission; it lives on the PowerManager shadow.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** What the manifest merger's androidx.startup provider does at process start (WorkManager). */
    fun startProviders() {
        // The authority must match the merged manifest's packageName.androidx-startup entry.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** Signs in as MainViewModel does after a successful login, against the server stand-in. */
    fun signIn(username: String, status: String = "approved"): String {
        server.createAccount(username, "secret-$username", status)
        // The password must match the one given to createAccount above.
        val auth = ApiClient(null).login(username, "secret-$username", DeviceInfo.identity(app, null), emptyList())
        Session.get(app).saveAuth(auth.credentials, auth.deviceUuid, username, auth.accountStatus, auth.config, null)
        Session.get(app).onboardingDone = true
        return username
    }

    /**
     * The system's side of services: a stop the app asked for destroys the GatewayService (as does
     * its own stopSelf), and a start creates it if it is not there.
     */
    fun runServices() {
        val shadow = shadowOf(app)
        // Stops are handled before starts, so a stop followed by a start gives a new service
        // instance.
        while (shadow.nextStoppedService != null) destroyService()
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) destroyService() }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            // Intents for any other service are consumed and dropped.
            if (intent.component?.className != GatewayService::class.java.name) continue
            // Only one instance: later starts reuse it and only deliver another start command.
            if (service == null) service = Robolectric.buildService(GatewayService::class.java, intent).create()
            service!!.startCommand(0, 1)
        }
    }

    /** Destroys the service as the system does, and lets its engine (own threads) end its pass. */
    private fun destroyService() {
        val controller = service ?: return
        // Cleared first so a second call, from reset or runServices, returns at once.
        service = null
        // The scope is read before destroy, so its running children can still be joined
        // afterwards.
        val scope = GatewayService::class.java.getDeclaredField("scope").apply { isAccessible = true }
            .get(controller.get()) as CoroutineScope
        controller.destroy()
        // withTimeout throws if the engine has not ended within 10 s, failing the test rather than
        // hanging.
        runBlocking { withTimeout(10_000) { scope.coroutineContext.job.children.forEach { it.join() } } }
    }

    /** Lets the phone run (main looper, services, background threads) until [done] or a timeout. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            if (done()) return true
            // The real sleep lets the engine's own threads make progress between checks.
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Robolectric keeps one sandbox (and so the app's singletons) across tests, with a fresh
     * Application each time: the singletons that hold the last one are dropped after each test.
     */
    fun reset() {
        // The service goes first so its engine stops using the singletons nulled below.
        destroyService()
        shadowOf(Looper.getMainLooper()).idle()
        ServerLink.reset()
        for ((owner, field) in listOf(
            Session::class.java to "instance",
            GatewayDatabase::class.java to "instance",
            GatewayStatus::class.java to "prefs",
            ServerLink::class.java to "prefs",
            InstallId::class.java to "cached",
        )) {
            // Fields are found by name; renaming one of them fails here at runtime.
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Without this, isRunning() would still be true at the start of the next test.
        GatewayService::class.java.getDeclaredField("running").apply { isAccessible = true }.setBoolean(null, false)
        // WorkManager and androidx.startup hold the last process's instances too.
        for ((owner, field) in listOf(
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
            "androidx.startup.AppInitializer" to "sInstance",
        )) {
            Class.forName(owner).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }
}
