/*
 * Runs MainActivity and the sync workers against a local HttpServer that StandInServer.start
 * serves from a per-test temporary copy of stubs/server/data.json, then checks what lands in the
 * event DAO, the shared preferences and the views. setUp gives each test fresh singletons, a fresh
 * copy of the data, a new server and API base and backup URLs pointing at it. tearDown waits for
 * running work, cancels all work and stops the server. Tests that change what is served edit the
 * temporary copy, and servedHolidays rereads that copy, so expected values follow the edits.
 * Workers are called directly through run() with hand-built WorkerParameters, except the work
 * MainActivity enqueues itself.
 */
package com.telrinor.sync

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.ads.AdView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.kizitonwose.calendarview.CalendarView
import com.sun.net.httpserver.HttpServer
import com.telrinor.MainActivity
import com.telrinor.R
import com.telrinor.TestSupport
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.util.CustomizationHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.temporal.ChronoUnit
import stubs.server.StandInServer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs

/** Holidays and ad settings downloaded from the stand-in server, and a shared link as a note. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the DBHelper instance current at that moment rather than one
     * held from before resetSingletons.
     */
    private val dao get() = DBHelper.getInstance(app)!!.db.eventDAO()
    /**
     * JUnit builds a new instance for each test, so each test gets its own temporary file that it
     * may rewrite freely.
     */
    private val data: Path = Files.createTempFile("stand-in", ".json")
    private lateinit var server: HttpServer
    /**
     * Reads the port at call time, so it is valid only after setUp has assigned server.
     */
    private val api get() = "http://127.0.0.1:${server.address.port}/www/api/"

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        // createTempFile has already created the file, so REPLACE_EXISTING is needed or the copy
        // would fail because the target exists.
        Files.copy(Paths.get("stubs/server/data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        // Port 0 lets the system pick a free port; the chosen one is read back through
        // server.address.port.
        server = StandInServer.start(0, data)
        // Both URLs start on the working API; workersFallBackToBackupUrl overrides them per case.
        urls(api, api)
        // As on a device: the app runs in its default process (else WorkManager leaves work to JobScheduler)
        // and is online on a validated connection (else network-bound work waits).
        app.applicationInfo.processName = app.packageName
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The capabilities are copied, VALIDATED is added, and the result is set back on the
        // shadow for the active network.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)!!
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        // Work that MainActivity started ends here, so that none of it writes into the next test's database.
        val work = WorkManager.getInstance(app)
        // The result of the wait is ignored, so the test still ends if work stays running for the
        // full 10 s; cancelAllWork then also stops queued and periodic work.
        TestSupport.waitFor(10_000) { work.getWorkInfos(WorkQuery.Builder.fromStates(listOf(WorkInfo.State.RUNNING)).build()).get().isEmpty() }
        work.cancelAllWork()
        server.stop(0)
        Files.deleteIfExists(data)
    }

    // Holidays: MainActivity's own periodic work downloads them, the calendar circles them; a rerun replaces them.
    @Test
    fun holidaysWorkerStoresServedHolidaysShownAsCirclesAndRerunReplacesThem() {
        // Taken before the activity starts, so later edits to the file do not change these
        // expected values.
        val served = servedHolidays()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestSupport.waitFor(30_000) { holidays() == served })

        // The served holiday nearest the shown month, reached with the month buttons.
        val day = served.map { it.first }.minByOrNull { abs(YearMonth.now().until(YearMonth.from(it), ChronoUnit.MONTHS)) }!!
        // A signed month count. For example, if now is March and the holiday is in January, steps
        // is −2 and btnPrev is clicked twice.
        val steps = YearMonth.now().until(YearMonth.from(day), ChronoUnit.MONTHS)
        repeat(abs(steps).toInt()) { a.findViewById<View>(if (steps > 0) R.id.btnNext else R.id.btnPrev).performClick() }
        assertEquals(YearMonth.from(day), a.findViewById<CalendarView>(R.id.calendarView).findFirstVisibleMonth()!!.yearMonth)
        assertTrue(TestSupport.waitFor { shown(cell(a, day)) })
        // Picks a day in the holiday's month that is neither today nor a served holiday start;
        // days up to 28 exist in every month.
        val plain = (1..28).map { day.withDayOfMonth(it) }.first { d -> d != LocalDate.now() && served.none { it.first == d } }
        assertFalse(shown(cell(a, plain)))

        // The server now serves one holiday fewer and one renamed: the rerun leaves exactly the new list.
        val root = JsonParser.parseString(String(Files.readAllBytes(data))).asJsonObject
        val list = country(root).getAsJsonArray("holidays")
        // Drops the last holiday and renames the first, then writes the whole tree back so the
        // next request serves it.
        list.remove(list.size() - 1)
        list[0].asJsonObject.addProperty("title", "Renamed")
        Files.write(data, root.toString().toByteArray())
        assertEquals(ListenableWorker.Result.success(), run(UpdateHolidaysWorker(app, params())))
        assertEquals(servedHolidays(), holidays())
        // The smaller count shows that the rerun replaced the stored list rather than adding to
        // it.
        assertEquals(served.size - 1, holidays().size)
    }

    // A primary server answering an error, or not reachable at all, makes the workers use the backup; both failing
    // keeps what was stored.
    @Test
    fun workersFallBackToBackupUrl() {
        // The path /down/ on the same server is the primary that answers with an error.
        val down = "http://127.0.0.1:${server.address.port}/down/"
        // Binds port 0, reads the port and closes the socket at once, so nothing listens there and
        // connections are refused.
        val unreachable = "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/www/api/"
        urls(down, down)
        assertEquals(ListenableWorker.Result.failure(), run(UpdateHolidaysWorker(app, params())))
        // The database is fresh, so an empty list shows that a failed run stored nothing.
        assertEquals(emptyList<Any>(), holidays())
        urls(unreachable, unreachable)
        assertEquals(ListenableWorker.Result.failure(), run(UpdateHolidaysWorker(app, params())))
        assertEquals(ListenableWorker.Result.failure(), run(UpdateAdPrefsWorker(app, params())))

        // Primary errors while backup works; the holidays must still arrive.
        urls(down, api)
        assertEquals(ListenableWorker.Result.success(), run(UpdateHolidaysWorker(app, params())))
        assertEquals(servedHolidays(), holidays())
        // Cleared so that the next assertion proves the unreachable-primary run stored them again.
        dao.deleteAllHolidays()
        urls(unreachable, api)
        assertEquals(ListenableWorker.Result.success(), run(UpdateHolidaysWorker(app, params())))
        assertEquals(servedHolidays(), holidays())
        assertEquals(ListenableWorker.Result.success(), run(UpdateAdPrefsWorker(app, params())))
        assertTrue(CustomizationHelper.getBannerId(app) != null)
    }

    // Ad settings: the worker stores the served ids and statuses, and MainActivity then asks the ads stand-in for a banner.
    @Test
    fun adPrefsWorkerStoresServedSettingsAndMainActivityShowsBanner() {
        // The expected settings are read before the activity can start its own download.
        val prefs = country(JsonParser.parseString(String(Files.readAllBytes(data))).asJsonObject).getAsJsonObject("adPrefs")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val container = a.findViewById<ViewGroup>(R.id.adBannerContainer)
        // A non-null banner id is taken as the sign that MainActivity's ad-settings work has
        // finished.
        assertTrue(TestSupport.waitFor(30_000) { CustomizationHelper.getBannerId(app) != null })
        assertEquals(prefs["app_id"].asString, CustomizationHelper.getAdmobAppId(app))
        assertEquals(prefs["banner_ad_id"].asString, CustomizationHelper.getBannerId(app))
        assertEquals(prefs["inertial_ads_id"].asString, CustomizationHelper.getInterstitialId(app))
        // Only the string "1" counts as enabled; any other value is expected to read as false.
        assertEquals(prefs["banner_status"].asString == "1", CustomizationHelper.isBannerEnabled(app))
        assertEquals(prefs["inertial_status"].asString == "1", CustomizationHelper.isInterstitialEnabled(app))
        // Exactly one child is expected, and it must be an AdView carrying the served banner id.
        assertTrue(TestSupport.waitFor { container.childCount == 1 })
        assertEquals(prefs["banner_ad_id"].asString, (container.getChildAt(0) as AdView).adUnitId)
    }

    // A shared link to a page becomes today's note titled with the page's title.
    @Test
    fun sharedLinkBecomesTodaysNoteWithPageTitle() {
        // A page served by the same local server, so its title is known from the served files.
        val url = "http://127.0.0.1:${server.address.port}/pages/winter-fair.html"
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        Robolectric.buildActivity(MainActivity::class.java, share).setup()
        // Waits for a user event dated today, since the note is saved asynchronously.
        assertTrue(TestSupport.waitFor { dao.getAllForTodaySync(LocalDate.now()).any { it.isUserEvent } })
        val note = dao.getAllForTodaySync(LocalDate.now()).single { it.isUserEvent }
        // The note's title starts with the page title and ends with the shared URL.
        assertTrue(note.title!!.startsWith("Winter Fair opening hours"))
        assertTrue(note.title!!.endsWith(url))
    }

    private fun urls(primary: String, backup: String) {
        // commit writes synchronously, so a worker run right after reads the new URLs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(CustomizationHelper.PREF_API_BASE_URL, primary)
            .putString(CustomizationHelper.PREF_API_BACKUP_URL, backup).commit()
    }

    private fun country(root: JsonObject) = root.getAsJsonObject("countries").getAsJsonObject(Locale.getDefault().country)

    /** The device country's holidays as the server serves them now: (start date, title), in date order. */
    private fun servedHolidays() = country(JsonParser.parseString(String(Files.readAllBytes(data))).asJsonObject)
        .getAsJsonArray("holidays").map { it.asJsonObject }
        .map { LocalDate.parse(it["start_date"].asString) to it["title"].asString }.sortedBy { it.first }

    /**
     * The wide date range takes in every stored event; the pairs are sorted by date to compare
     * with servedHolidays.
     */
    private fun holidays() = dao.getAllForPeriodSync(LocalDate.of(1900, 1, 1), LocalDate.of(2999, 1, 1))
        .filter(EventEntity::isHolidayEvent).map { it.start_date!! to it.title!! }.sortedBy { it.first }

    /**
     * Each call gets a new id, empty input and new executors; the progress and foreground updaters
     * throw, so any worker use of them fails the test.
     */
    private fun params() = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList<String>(),
        WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(),
        WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), WorkerFactory.getDefaultWorkerFactory(),
        ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() },
        ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() })

    /** Runs a worker as WorkManager does, then lets the work it posts to the main looper run. */
    private fun run(worker: androidx.work.Worker) = worker.doWork().also { TestSupport.waitFor(200) { false } }

    private fun cell(a: MainActivity, date: LocalDate): View {
        val root = a.window.decorView
        // Measures and lays out the decor view at 1080×1920 so the calendar's RecyclerView creates
        // its month pages.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val calendar = a.findViewById<CalendarView>(R.id.calendarView)
        // The page index is the month distance from mStartMonth. For example, a January start and
        // an April date give position 3.
        val position = a.mStartMonth.until(YearMonth.from(date), ChronoUnit.MONTHS).toInt()
        val page = calendar.layoutManager!!.findViewByPosition(position) as ViewGroup
        // Only cells whose day text is VISIBLE and equals the day number match; single throws
        // unless exactly one does.
        return (0 until page.childCount).map { page.getChildAt(it) }.single {
            val text = it.findViewById<TextView>(R.id.calendarDayText)
            text.visibility == View.VISIBLE && text.text.toString() == date.dayOfMonth.toString()
        }
    }

    private fun shown(cell: View) = cell.findViewById<View>(R.id.calendarDayHolidayBackground).visibility == View.VISIBLE
}
