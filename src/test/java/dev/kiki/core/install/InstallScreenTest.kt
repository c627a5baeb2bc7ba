package dev.kiki.core.install

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.widget.TextView
import androidx.core.content.FileProvider
import dev.kiki.core.R
import dev.kiki.core.StandInServer
import dev.kiki.core.TestHost
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.installer.legacy.LegacyInstallActivity
import dev.kiki.core.installer.service.InstallService
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity.IntentForResult

/** The install as a user sees it from the update screen, with the test playing the device's installer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StagingSession::class])
class InstallScreenTest {
    private val server = StandInServer()
    /**
     * A copy-on-write list, so listener callbacks can append while the assertions iterate it
     * without a ConcurrentModificationException.
     */
    private val statuses = CopyOnWriteArrayList<UpdateStatus>()
    private lateinit var app: Application
    /**
     * Null until the first startService; it is kept so the next call can destroy a service that
     * has stopped itself before building a new one.
     */
    private var service: ServiceController<InstallService>? = null

    @After
    fun stop() {
        server.close()
        // StagingSession.all outlives a test, so without this line the next test's awaitCommit
        // counts would include this test's sessions.
        StagingSession.all.clear()
    }

    /** Opens the update screen as a host does, with free space registered, and taps "Update". */
    private fun openAndTapUpdate(): Activity {
        // The server must run before TestHost.start, which is given its url.
        server.start()
        app = TestHost.start(server.url)
        TestHost.freeSpace(app)
        val manager = UpdateManagerFactory.create(app)
        manager.registerListener(object : UpdateStateListener {
            override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { statuses += updateStatus }
            override fun onUpdateErrorHappened(errorCode: Int) {}
        })
        val activity = TestHost.openUpdateScreen(manager).get()
        // Tapping before the card shows "Update" would click nothing useful, so this waits for
        // both the button's visibility and its text.
        assertTrue("no card", TestHost.runUntil { activity.button.isShown && activity.button.text.toString() == "Update" })
        activity.button.performClick()
        return activity
    }


    private val Activity.button: TextView get() = findViewById(R.id.primary_button)
    private val Activity.statusText get() = findViewById<TextView>(R.id.download_state_textView).text.toString()

    /** The system starts the service the SDK asked for, after ending one that stopped itself. */
    private fun startService() {
        var intent: Intent? = null
        // The condition stores the next started service intent in intent as a side effect, so the
        // intent is there once runUntil returns true.
        assertTrue("no service", TestHost.runUntil { shadowOf(app).nextStartedService?.also { intent = it } != null })
        // Only a service that stopped itself is destroyed; a still-running one is simply replaced
        // in the field by the new controller.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.destroy()
        service = Robolectric.buildService(InstallService::class.java, intent).create().startCommand(0, 1)
    }

    /** The [n]th session the SDK committed. */
    private fun awaitCommit(n: Int): StagingSession {
        // distinct() lets a session recorded twice count once, and only sessions with a result
        // receiver count as committed. After a retry there are two, so n = 2 matches, and last()
        // is the newer one.
        assertTrue("no commit $n", TestHost.runUntil { StagingSession.all.distinct().count { it.resultReceiver != null } == n })
        return StagingSession.all.distinct().last()
    }

    /** An activity of the system's package installer that answers [filter]. */
    private fun installerScreen(filter: IntentFilter): ComponentName {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // Implicit intents resolve only to activities whose filter has CATEGORY_DEFAULT, so the
        // category is added to every filter registered here.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        return component
    }

    private fun Activity.awaitStartedForResult(): IntentForResult {
        var started: IntentForResult? = null
        // Robolectric lists plain starts (request code -1) there too.
        assertTrue("nothing started", TestHost.runUntil {
            // generateSequence keeps pulling from the shadow's queue until it is empty.
            // firstOrNull stops at the first start with a real request code, and the entries
            // before it are consumed and dropped.
            generateSequence { shadowOf(this).nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 }
                ?.also { started = it } != null
        })
        return started!!
    }

    /**
     * Counts the server's logged GET requests for that file, so a test can prove whether a step
     * downloaded it again.
     */
    private fun gets(name: String) = File(server.folder, "server.log").readLines().count { "GET /files/$name " in it }

    @Test
    fun failedInstallShowsTryAgainWhichInstallsAgainWithoutANewDownload() {
        val activity = openAndTapUpdate()
        assertTrue(TestHost.runUntil { activity.statusText == app.getString(R.string.kiki_installing) })
        startService()
        // A conflict failure, unlike the generic STATUS_FAILURE in the last test, is expected to
        // end on a "Try again" button instead of falling back to the legacy screen.
        awaitCommit(1).answer(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertTrue("no try again", TestHost.runUntil { activity.button.isShown && activity.button.text.toString() == app.getString(R.string.kiki_try_again) })
        // The download count before the retry; the final assertion requires it to be unchanged, so
        // the second install must reuse the file already fetched.
        val fetched = gets("app.apk")

        activity.button.performClick()
        startService()
        awaitCommit(2)
        assertTrue(TestHost.runUntil { activity.statusText == app.getString(R.string.kiki_installing) && !activity.button.isShown })
        assertEquals(fetched, gets("app.apk"))
    }

    /** Commits the session and answers it asking for the user's confirmation; returns what the screen started. */
    private fun confirmationStarted(activity: Activity, confirm: Intent): IntentForResult {
        startService()
        awaitCommit(1).answer(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        val started = activity.awaitStartedForResult()
        assertEquals(confirm.component, started.intent.component)
        // The confirmation intent must carry these extras from the SDK, with the installer package
        // set to this app's package.
        assertTrue(started.intent.getBooleanExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", false))
        assertEquals(app.packageName, started.intent.getStringExtra("android.intent.extra.INSTALLER_PACKAGE_NAME"))
        return started
    }

    @Test
    fun confirmationLeftWithoutProgressForFourSecondsEndsTheInstallAsDismissed() {
        val confirm = Intent().setComponent(installerScreen(IntentFilter("android.content.pm.action.CONFIRM_INSTALL")))
        val activity = openAndTapUpdate()
        val started = confirmationStarted(activity, confirm)

        // The user comes back from the installer's screen without confirming.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        val back = System.currentTimeMillis()
        // Waits three seconds with no progress; at that point the service must still be running.
        TestHost.runUntil(3_000) { false }
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        assertTrue("not dismissed", TestHost.runUntil { shadowOf(service!!.get()).isStoppedBySelf })
        // The service may stop only after at least four seconds since the user came back from the
        // installer.
        assertTrue(System.currentTimeMillis() - back >= 4_000)
        // One more second lets any late FAILED or INSTALLED status arrive before the check that
        // neither was sent.
        TestHost.runUntil(1_000) { false }
        assertTrue(statuses.toString(), UpdateStatus.FAILED !in statuses && UpdateStatus.INSTALLED !in statuses)
        assertTrue(statuses.toString(), TestHost.runUntil { statuses.lastOrNull() == UpdateStatus.NONE })
    }

    @Test
    fun confirmedSessionGoesOnToInstalled() {
        val confirm = Intent().setComponent(installerScreen(IntentFilter("android.content.pm.action.CONFIRM_INSTALL")))
        val activity = openAndTapUpdate()
        val started = confirmationStarted(activity, confirm)
        val session = StagingSession.all.single()

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        // Progress of 0.9 is reported after confirming. The service must then survive five
        // seconds, which is longer than the four-second dismissal in the test above.
        shadowOf(app.packageManager.packageInstaller).setSessionProgress(session.sessionId, 0.9f)
        TestHost.runUntil(5_000) { false }
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        session.answer(PackageInstaller.STATUS_SUCCESS)
        assertTrue(statuses.toString(), TestHost.runUntil { UpdateStatus.INSTALLED in statuses })
    }

    /** The legacy install screen the update screen opens, with the system's package installer there. */
    private fun legacyInstallFrom(activity: Activity): Activity {
        // FileProvider keeps its roots per process, and this JVM runs tests of several apps' lives.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        installerScreen(IntentFilter(Intent.ACTION_VIEW).apply { addDataType(APK_TYPE) })
        // The update screen's most recent start must be LegacyInstallActivity, which is then built
        // with that same intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(app, LegacyInstallActivity::class.java), intent?.component)
        return Robolectric.buildActivity(LegacyInstallActivity::class.java, intent).setup().get()
    }

    @Test
    fun sessionDisabledInSettingsInstallsThroughTheLegacyScreen() {
        // An earlier run found the session install unusable and stored that.
        RuntimeEnvironment.getApplication().getSharedPreferences("Store", Context.MODE_PRIVATE)
            .edit().putBoolean("sai_available", false).commit()
        val activity = openAndTapUpdate()
        startService()
        // peek leaves the start in the queue, so legacyInstallFrom can still take it with
        // nextStartedActivity.
        assertTrue("no legacy screen", TestHost.runUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val legacy = legacyInstallFrom(activity)

        val started = legacy.awaitStartedForResult()
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        assertEquals(APK_TYPE, started.intent.type)
        assertEquals(Uri.parse("content://dev.kiki.core.kiki.core.provider/kiki_external/apk/.apk"), started.intent.data)
        assertTrue(started.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // On the legacy path no install session is ever created.
        assertEquals(listOf<Any>(), StagingSession.all)

        // Only statuses that arrive after the installer's result are counted. The next one must be
        // INSTALLING, and the legacy screen must finish.
        val heard = statuses.size
        shadowOf(legacy).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(legacy.isFinishing)
        assertTrue(TestHost.runUntil { statuses.size > heard })
        assertEquals(UpdateStatus.INSTALLING, statuses.last())
    }

    @Test
    fun genericSessionFailureOfASingleApkFallsBackToTheLegacyScreen() {
        val activity = openAndTapUpdate()
        startService()
        awaitCommit(1).answer(PackageInstaller.STATUS_FAILURE)
        assertTrue("no legacy screen", TestHost.runUntil { shadowOf(activity).peekNextStartedActivity() != null })
        legacyInstallFrom(activity).awaitStartedForResult()
        assertTrue(UpdateStatus.FAILED !in statuses)
    }

    /**
     * The MIME type of an APK, which both the installer's filter and the view intent use.
     */
    private companion object { const val APK_TYPE = "application/vnd.android.package-archive" }
}
