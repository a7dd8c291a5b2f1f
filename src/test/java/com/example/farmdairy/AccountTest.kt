package com.example.farmdairy

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginAndLoginOpensReports() {
        compose.onNodeWithText("Потребителско име").performTextInput("ivan")
        compose.onNodeWithText("Парола").performTextInput("wrong1")
        compose.onNodeWithText("Вход").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("Грешно потребителско име или парола").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Парола").performTextClearance()
        compose.onNodeWithText("Парола").performTextInput("ivan123")
        compose.onNodeWithText("Вход").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("Култивиране · Север").fetchSemanticsNodes().isNotEmpty() }
    }
}
