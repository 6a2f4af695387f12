/*
 * Route name constants for the app's navigation destinations.
 */
package com.prirovex.bms.ui

object Routes {
    const val DASHBOARD = "dashboard"
    const val CELLS = "cells"
    const val SETTINGS = "settings"
    const val DEVICES = "devices"
    const val DEBUG = "debug"
}
