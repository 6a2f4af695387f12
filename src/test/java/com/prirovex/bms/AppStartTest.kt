package com.prirovex.bms

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnDevicesWithNoRememberedBms() {
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Connect to BMS")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Connect to BMS").assertExists()
    }
}
