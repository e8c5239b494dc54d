/*
 * Application class that supplies WorkManager a Configuration built from the builder's defaults,
 * changing no setting.
 */
package xyz.valtemex.wordflows.wordflows

import android.app.Application

import androidx.work.Configuration

// WorkManager initializes itself on demand through Configuration.Provider.
class MainApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
