/*
 * Navigation tab pairing a route with its label and icon.
 */
package com.prirovex.bms.ui

data class Tab(val route: String, val label: String, val icon: Int)
