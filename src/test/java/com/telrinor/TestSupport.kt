package com.telrinor

import android.os.Looper
import com.telrinor.database.DBHelper
import com.telrinor.util.AdmobHelper
import com.telrinor.util.PlayBillingClient
import org.robolectric.Shadows.shadowOf

/** What the tests share: a fresh start for the app's singletons, and waiting on its background work. */
object TestSupport {

    /**
     * Robolectric gives each test a new application, but static singletons stay: drop them so each
     * test opens its own database, ads helper, billing client and WorkManager.
     */
    fun resetSingletons() {
        for (type in listOf(DBHelper::class.java, AdmobHelper::class.java, PlayBillingClient::class.java)) {
            type.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        }
        val workManager = Class.forName("androidx.work.impl.WorkManagerImpl")
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            workManager.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper, letting background threads and Room's queries finish, until [done] holds. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }
}
