/*
 * Runs interactive ads end to end under Robolectric. Each test writes a VAST whose interactiveAd
 * extension carries one method (the detector) and optionally an action, serves it with the remote
 * config that enables the module, and plays it through AdManager. It then feeds in fake
 * accelerometer, speech, dialog, call-state or download input. play() returns once the detector is
 * registered, accelerometer() sends timed sensor samples, started() brings the process to the
 * foreground and returns the Intent that was launched, and fired() waits for a tracking path to
 * reach the server. The received, adEvents, logged and time values build up within a test.
 * tearDown resets the manager before it releases the SDK and stops the server.
 */
package com.obleno.obfuscated.manager2

import com.obleno.obfuscated.modules2.AdManager2
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.CalendarContract
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.LinearLayout
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.AdTestSupport.await
import com.ad.core.adFetcher.AdTestSupport.inline
import com.ad.core.adFetcher.AdTestSupport.paths
import com.ad.core.adFetcher.AdTestSupport.request
import com.ad.core.adFetcher.AdTestSupport.vast
import com.ad.core.adFetcher.AdTestSupport.vastUrl
import com.ad.core.adFetcher.AdTestSupport.wav
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.AdSDK
import com.ad.core.analytics.AnalyticsConnector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.stubs.StandInServer
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.InteractivityListener
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.detection.BaseDetector
import com.obleno.obfuscated.interactive2.HtmlSilenceAd
import com.obleno.obfuscated.zcconfig.configUrlFormat
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Interactive ads, each detector and action, from a VAST served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.obleno.obfuscated.manager2"]) // its own sandbox: no app-lifecycle state left by other classes
class InteractivityManagerTest {
    /**
     * Each test instance gets its own temp folder and a server on port 0, so base holds a fresh
     * ephemeral port each time.
     */
    private val folder: File = Files.createTempDirectory("iads").toFile()
    private val server = StandInServer(folder, 0).start()
    private val base = server.baseUrl
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Sensor input reaches the detectors through this manager's shadow, both for adding the
     * accelerometer and for sending it events.
     */
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Holds the events in the order they arrive, which lets skipTellsTheApp compare the whole list
     * and not just membership.
     */
    private val received = mutableListOf<InteractivityEvent>()
    private val adEvents = mutableListOf<AdEvent.Type>()
    private val listener = object : InteractivityListener {
        override fun onReceiveInteractivityEvent(adBaseManager: AdBaseManager, adData: AdData, event: InteractivityEvent) { received.add(event) }
        // Returns false for every coupon URI.
        override fun shouldOverrideCouponPresenting(adBaseManager: AdBaseManager, couponUri: Uri) = false
    }
    private val adListener = object : AdManagerListener {
        override fun onEventReceived(adManager: AdManager, event: AdEvent) { adEvents.add(event.type) }
        override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) {}
    }
    /**
     * Uses a concurrent list, so the test can count entries while the SDK logs into it.
     */
    private val logged = CopyOnWriteArrayList<AnalyticsEvent>()
    private val connector = object : AnalyticsConnector {
        override fun onLog(analyticsEvent: AnalyticsEvent) { logged.add(analyticsEvent) }
        override fun onSend() {}
    }
    private lateinit var activity: Activity
    private lateinit var manager: AdManager
    /**
     * A sensor timestamp in nanoseconds that accelerometer() advances, so samples keep increasing
     * across calls within a test.
     */
    private var time = 0L

    @Before
    fun setUp() {
        // The SDK's start registers the module; the remote config from the local server enables it.
        File(folder, "adsdk").mkdir()
        // Writes the config before configUrlFormat and initialize, so that the first fetch already
        // finds it.
        File(folder, "adsdk/i1.json").writeText("""{"modules":{"interactiveAd":{"enabled":true}}}""")
        configUrlFormat = "$base/adsdk/%s.json"
        AdSDK.initialize(app, "i1", "player")
        // The module must report itself enabled before any ad plays, or the VAST extension would
        // have nothing to attach to.
        await { InteractivityManager.config.enabled }
        // The collector exists only once the SDK is initialized, which is why the connector is
        // added after initialize.
        AdSDK.analyticsCollector!!.add(connector)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The path is relative to the working directory. A 30 s silent creative keeps the ad
        // playing while detectors are driven.
        File("src/main/res/raw/silence_for_30_seconds.wav").copyTo(File(folder, "a.wav"))
        wav(File(folder, "ext.wav"))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Sets a 5000 µs minimum delay, which matches the 5_000_000 ns step that accelerometer()
        // puts between samples.
        shadowOf(accelerometer).setMinDelay(5000)
        shadowOf(sensors).addSensor(accelerometer)
    }

    @After
    fun tearDown() {
        // The check is needed because tests that fail before play() never set manager.
        if (::manager.isInitialized) manager.reset()
        AdSDK.release()
        server.stop()
    }

    /**
     * params always starts with extendableTimeInMillis -1, and the extra params text is appended
     * as it is, so it must begin with a comma. For example, ","triggerKeyword":["yes"]" gives
     * {"extendableTimeInMillis":-1,"triggerKeyword":["yes"]}. The tracking keys map to /detected
     * and /button1.
     */
    private fun method(id: String, params: String = "") =
        """{"id":"$id","params":{"extendableTimeInMillis":-1$params},"trackingEvents":{"detected":["$base/detected"],"button1":["$base/button1"]}}"""

    /**
     * params must be a whole JSON object. The four tracking keys map to the /act-started,
     * /act-presented, /act-granted and /act-downloaded paths that fired() looks for.
     */
    private fun action(id: String, params: String = "{}") =
        """{"id":"$id","params":$params,"trackingEvents":{"started":["$base/act-started"],"presented":["$base/act-presented"],"granted":["$base/act-granted"],"downloaded":["$base/act-downloaded"]}}"""

    /** Plays a 30 s ad carrying one interactive event and waits until its detector is attached. */
    private fun play(method: String, action: String?, data: String? = null): BaseDetector? {
        // Raw data is used as it is. Otherwise the event JSON, with the action only when one is
        // given, is percent-encoded before it goes into the CDATA.
        val payload = data ?: Uri.encode("""{"events":[{"method":$method${action?.let { ",\"action\":$it" } ?: ""}}]}""")
        // Puts the Extensions block just before the closing InLine tag of the single inline ad.
        File(folder, "ad.xml").writeText(vast(inline("a1", "$base/a.wav", base)
            .replace("</InLine>", "<Extensions><Extension type=\"interactiveAd\"><![CDATA[$payload]]></Extension></Extensions></InLine>")))
        manager = request(vastUrl(server, "ad.xml")).first!!
        manager.setListener(adListener)
        // Registers the listener before prepare(), so no interactivity event from the ad's start
        // is missed.
        InteractivityManager.registerListener(manager, listener)
        manager.prepare()
        manager.play()
        await { AdEvent.Type.State.DidStartPlaying in adEvents }
        // With raw data, the detector lookup below is skipped and null is returned.
        if (data != null) return null
        // single() enforces exactly one interactive and one detector for this manager. It throws
        // if the payload produced none or several.
        val detector = InteractivityManager.interactives[manager as AdManager2]!!.values.flatten().single().detector as BaseDetector
        // The wearable lookup takes real time; waiting without moving the clock keeps the 30 s ad playing meanwhile.
        val end = System.currentTimeMillis() + 20000
        // Polls in real time every 5 ms, running the main looper each time. check() throws once
        // the 20 s deadline passes.
        while (!detector.registered) { check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return detector
    }

    /**
     * Sends count samples with x and y at 0 and z as given, each 5 ms later than the last. For
     * example, 100 samples at 20f make 0.5 s of strong acceleration, while 9.81f is a device at
     * rest.
     */
    private fun accelerometer(z: Float, count: Int) = repeat(count) {
        time += 5_000_000
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!).setValues(floatArrayOf(0f, 0f, z)).setTimestamp(time).build())
    }

    /** Actions wait while the app is in the background; the return to the foreground runs them. */
    private fun started(): Intent? {
        // Passing true marks the return to the foreground. nextStartedActivity then removes and
        // returns the Intent that was launched, or null if there is none.
        InteractivityManager.onUpdateProcessState(true)
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Matches by prefix, so a path with query parameters attached still counts.
     */
    private fun fired(path: String) = await { paths(server).any { it.startsWith(path) } }

    @Test
    fun shakeBrowsesAndFiresTracking() {
        play(method("SHAKE"), action("BROWSE", """{"url":"https://example.com/offer"}"""))
        accelerometer(20f, 100)
        assertEquals("https://example.com/offer", started()!!.dataString)
        // The detected URL carries a shakeTimeOffset query parameter added at detection.
        fired("/detected?shakeTimeOffset=")
        fired("/act-started")
    }

    @Test
    fun speechKeywordCalls() {
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // Registers an installed recognition service, so SpeechRecognizer can be created for the
        // SPEECH detector.
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        play(method("SPEECH", ""","triggerKeyword":["yes"]"""), action("CALL", """{"number":"5551234"}"""))
        await { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // "Yes please" differs in case and has an extra word, yet the keyword "yes" still triggers
        // the action.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Yes please"))
        })
        val intent = started()!!
        // Without directCall, CALL opens the dialer with the number as a tel: URI.
        assertEquals(Intent.ACTION_DIAL to "tel:5551234", intent.action to intent.dataString)
    }

    @Test
    fun directCallWithoutCallPermissionDialsAndEndsOnce() {
        // The dialer fallback ends the action and its call-state listening, so a later call reports nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        play(method("SHAKE"), action("CALL", """{"number":"5551234","directCall":true}"""))
        accelerometer(20f, 100)
        assertEquals(Intent.ACTION_DIAL, started()!!.action)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        assertEquals(PhoneStateListener.LISTEN_NONE, telephony.eventFlags)
        // An off-hook then idle sequence would look like a finished call. Since listening already
        // stopped, the finished event must stay at one.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(1, logged.count { it.id == "interactive-manager-detector-action-finished" })
    }

    @Test
    fun doubleTapAddsCalendarEvent() {
        play(method("TAP_TAP"), action("CALENDAR", """{"beginTime":1,"endTime":2,"title":"Sale"}"""))
        // 220 resting samples (1.1 s), then two 2-sample spikes of 16f that are 30 samples (150
        // ms) apart, with rest after each.
        accelerometer(9.81f, 220)
        accelerometer(16f, 2); accelerometer(9.81f, 30)
        accelerometer(16f, 2); accelerometer(9.81f, 5)
        val intent = started()!!
        assertEquals(Intent.ACTION_INSERT to "Sale", intent.action to intent.getStringExtra(CalendarContract.Events.TITLE))
    }

    @Test
    fun dialogButtonSendsEmail() {
        // The button embeds a full action object under actionType, so the dialog button runs
        // SEND_EMAIL.
        val button = """{"id":3,"title":"Mail me","actionType":${action("SEND_EMAIL", """{"mail":"a@b.c","subject":"Hi"}""")}}"""
        // There is no top-level action; the only action comes from the in-app notification's
        // button.
        play(method("IN_APP_NOTIFICATION", ""","title":"Offer","buttons":[$button]"""), null)
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as LinearLayout).getChildAt(0).performClick()
        val intent = started()!!
        assertEquals(Intent.ACTION_SENDTO to "Hi", intent.action to intent.getStringExtra(Intent.EXTRA_SUBJECT))
        fired("/button1")
    }

    @Test
    fun eachActionRunsOnShake() {
        val passIntent = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
            .setDataAndType(Uri.parse("$base/p.pkpass"), "application/vnd.apple.pkpass")
        // Gives the pass Intent a resolving activity, so DOWNLOAD_PASS_FILE finds an app to hand
        // the file to.
        shadowOf(app.packageManager).addResolveInfoForIntent(passIntent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.wallet"; name = "Wallet" }
        })
        // Each case pairs an action with a check on whatever started() returns. Some cases ignore
        // the Intent and inspect the DownloadManager or permission shadows instead.
        val cases = listOf<Pair<String, (Intent?) -> Unit>>(
            action("NAVIGATE", """{"query":"pizza"}""") to { i: Intent? -> assertEquals("geo:0,0?q=pizza", i!!.dataString) },
            action("DOWNLOAD_PASS_FILE", """{"passFileUrl":"$base/p.pkpass","passMimeType":"application/vnd.apple.pkpass"}""") to
                { i: Intent? -> assertEquals("application/vnd.apple.pkpass", i!!.type) },
            action("DOWNLOAD_IMAGE_FILE", """{"imageUrl":"$base/i.png"}""") to
                { _: Intent? -> assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount) },
            action("PERMISSION", """{"permission":"${Manifest.permission.RECORD_AUDIO}"}""") to
                { _: Intent? -> assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions) },
        )
        for ((action, verify) in cases) {
            // Clearing the list makes play() wait for this ad's DidStartPlaying and not an earlier
            // one.
            adEvents.clear()
            play(method("SHAKE"), action)
            accelerometer(20f, 100)
            // started() runs even for the cases that launch no activity, because the move to the
            // foreground is what runs the queued action.
            verify(started())
            // Resets before the next case, so the next play() builds a fresh manager with one
            // interactive.
            manager.reset()
        }
    }

    @Test
    fun actionsRunInTheForegroundReportTheirLaterResult() {
        // In the foreground an action runs at the detection, and keeps its listener past the detector's release.
        // A fresh AppInitializer starts ProcessLifecycleOwner for this application; an activity started after it is in the foreground.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val foreground = Robolectric.buildActivity(Activity::class.java).setup()
        await { SdkContext.isAppInForeground() }
        play(method("SHAKE"), action("PERMISSION", """{"permission":"${Manifest.permission.CAMERA}"}"""))
        accelerometer(20f, 100)
        // No started() call here: being in the foreground already ran the permission request at
        // detection.
        assertTrue(Manifest.permission.CAMERA in shadowOf(foreground.get()).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Pausing and resuming the activity lets the action notice the permission that has now
        // been granted.
        foreground.pause().resume()
        fired("/act-granted")

        manager.reset()
        adEvents.clear()
        play(method("SHAKE"), action("DOWNLOAD_IMAGE_FILE", """{"imageUrl":"$base/i.png"}"""))
        accelerometer(20f, 100)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // Marks the first recorded request as successful, so a completion broadcast for it reports
        // success.
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // Another app's download finishing first leaves this one's receiver in place.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L))
        // Runs the main looper so the first broadcast is handled before the second one is sent.
        shadowOf(Looper.getMainLooper()).idle()
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        fired("/act-downloaded")
        // Past ProcessLifecycleOwner's 700 ms delay, so the process is in the background again.
        foreground.pause().stop()
        // Running the clock 1 s lets ProcessLifecycleOwner's delayed background event fire before
        // tearDown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun skipTellsTheApp() {
        play(method("SHAKE"), action("SKIP"))
        accelerometer(20f, 100)
        await { InteractivityEvent.SKIP_AD in received }
        // Exactly these two events, in this order: the warning comes before the skip itself.
        assertEquals(listOf(InteractivityEvent.AD_WILL_BE_SKIPPED, InteractivityEvent.SKIP_AD), received)
    }

    @Test
    fun variableListeningSpeechBecomesASilentExtendedAd() {
        val speech = method("SPEECH", ""","triggerKeyword":["yes"],"variableListening":true""")
        // The action is built by hand here, so play() takes the raw-data path and does not wait
        // for a detector.
        play("", null, data = Uri.encode("""{"events":[{"method":$speech,"action":${action("SKIP")}}]}"""))
        assertEquals(listOf(InteractivityEvent.EXTEND_AD), received)
        // With variableListening the ad is extended by one HtmlSilenceAd whose media is read from
        // a raw resource.
        assertTrue(manager.ads.single { it is HtmlSilenceAd }.mediaUrlString!!.startsWith("rawresource:"))
    }

    @Test
    fun malformedDataLeavesTheAdPlaying() {
        // Data that does not form a complete payload must not stop or fail the ad.
        play("", null, data = "%7B%22events%22%3A%5B%7B%22method")
        assertTrue(InteractivityManager.interactives.isEmpty())
        assertTrue(AdEvent.Type.Other.Error !in adEvents)
    }
}
