/*
 * Application class that initialises the ThreeTen time-zone data at startup and gives WorkManager
 * a configuration that logs at INFO and above.
 */
package com.telrinor

import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import com.jakewharton.threetenabp.AndroidThreeTen

class App: MultiDexApplication(), Configuration.Provider {

    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this)
    }

}
