package com.prirovex.bms

import android.app.Application

/**
 * Application subclass, so the one container lives as long as the process.
 */
class AeApp : Application() {
    /** Manual DI: one shared container for the whole process. */
    val container: AppContainer by lazy { AppContainer(this) }
}
