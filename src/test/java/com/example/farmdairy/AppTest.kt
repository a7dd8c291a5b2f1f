/*
 * Runs end-to-end UI tests under Robolectric. The stub server rule is applied first, then
 * MainActivity launches, and each test logs in through the real screens. Helpers wait for
 * semantics nodes within ten seconds before acting by visible text, and the form helpers scroll
 * first. Outcomes are checked on screen, and also directly through the activity's view model and a
 * TokenManager on the same DataStore.
 */
package com.example.farmdairy

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.farmdairy.auth.TokenManager
import com.example.farmdairy.ui.ReportViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job run from MainActivity against the stub server, as a user types, taps and reads */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Order 0 makes this the outer rule, so the stub is set up before the activity starts and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use builds a new TokenManager; all of them read the one shared preferences
     * file.
     */
    private val tokenManager get() = TokenManager(stub.context)

    /** Waits for the node, then lets the work that showed it settle before the next step */
    private fun waitFor(matcher: SemanticsMatcher) {
        // waitUntil throws if no matching node appears within 10_000 ms; waitForIdle then lets
        // pending recomposition finish.
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
    }

    /**
     * Exact text match unless substring is true.
     */
    private fun waitFor(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Replaces the whole field text, so typing again into a field overwrites what an earlier
     * attempt left there.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** The report form scrolls: its controls are brought into view first */
    private fun formClick(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    private fun formType(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun login(username: String, password: String) {
        waitFor("Потребителско име")
        type("Потребителско име", username)
        type("Парола", password)
        click("Вход")
    }

    /**
     * The picker button reads label, colon, value, so formClick finds it by substring before
     * clicking the option in the opened menu.
     */
    private fun pick(label: String, option: String) {
        formClick(label)
        compose.onNodeWithText(option).performClick()
    }

    @Test
    fun loginRefusesAWrongPasswordThenOpensTheSyncedReports() {
        // A wrong password first: the error shows and the form stays for the retry.
        login("ivan", "wrong1")
        waitFor("Грешно потребителско име или парола")
        login("ivan", "ivan123")
        waitFor("Докладите са синхронизирани")
        waitFor("12.12.2025 · John Deere 6155R")
        compose.onNodeWithText("Култивиране · Север").assertExists()
        compose.onNodeWithText("8.0 ха · APPROVED").assertExists()
        // The one synced 8.0 ha report alone gives the total 8.00.
        waitFor("Общо: 8.00 ха")
        // Once its message was shown, MainScreen's effect handed the state back, leaving Idle.
        assertEquals(ReportViewModel.UiState.Idle, compose.activity.viewModel.uiState.value)
    }

    @Test
    fun loginWithTheServerDownShowsTheConnectionError() {
        // Stopping the server before login makes the request fail to connect.
        stub.server.stop()
        login("ivan", "ivan123")
        waitFor("Грешка при свързване: ", substring = true)
    }

    @Test
    fun mustChangePasswordOpensThePasswordChangeFirst() {
        // This account must change its password, so the change screen comes before the tabs. A
        // wrong current password is refused, then an invalid new one.
        login("maria", "start1")
        waitFor("Смяна на парола")
        type("Текуща парола", "wrong1")
        type("Нова парола", "secret7")
        click("Смени паролата")
        waitFor("Грешна текуща парола")
        type("Текуща парола", "start1")
        type("Нова парола", "abc")
        click("Смени паролата")
        waitFor("Новата парола е невалидна")
        type("Нова парола", "secret7")
        click("Смени паролата")
        // After a successful change the tabs show and the change form is gone.
        waitFor("Доклади")
        gone("Смени паролата")
    }

    @Test
    fun settingsShowProfileStoreDarkModeAndLogOut() {
        login("ivan", "ivan123")
        waitFor("Настройки")
        click("Настройки")
        waitFor("Иван Петров")
        compose.onNodeWithText("Потребител: ivan").assertExists()
        compose.onNodeWithText("Роля: operator").assertExists()
        compose.onNodeWithText("Имейл: ivan@farm.example").assertExists()
        // Dark mode is on before any setting is stored; the click turns it off.
        compose.onNode(isToggleable()).assertIsOn().performClick()
        waitFor(isToggleable() and isOff())
        assertFalse(runBlocking { tokenManager.isDarkModeFlow().first() })
        // Recreating the activity reads the setting back from the store, so the switch stays off.
        compose.activityRule.scenario.recreate()
        waitFor("Тъмен режим")
        waitFor(isToggleable() and isOff())
        click("Изход")
        waitFor("Вход")
        // isLoggedIn being false means no access token is stored any more.
        assertFalse(runBlocking { tokenManager.isLoggedIn() })
    }

    @Test
    fun addEditAndDeleteReportsThroughTheForm() {
        login("ivan", "ivan123")
        waitFor("Култивиране · Север")
        click("Нов")
        pick("Трактор", "МТЗ 82")
        formType("Операция", "Оран")
        pick("Земя", "Север")
        // The first toggleable in the form is the first field of the picked land. Checking it
        // fills that field's area, which the row checked below shows as 12.5 ha.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        pick("Инвентар", "Сеялка СПЧ-8")
        formType("Гориво (л)", "40")
        formClick("Запази")
        waitFor("Докладът е създаден успешно")
        waitFor("Оран · Север")
        compose.onNodeWithText("12.5 ха · PENDING").assertExists()
        // 8.0 from the synced report plus 12.5 from the new one gives 20.50.
        waitFor("Общо: 20.50 ха")

        // The older report: its inventory is kept by an edit that does not touch it
        compose.onAllNodesWithText("Редактирай")[1].performScrollTo().performClick()
        formType("Операция", "Дискуване")
        formClick("Запази")
        waitFor("Докладът е обновен")
        click("Синхр.")
        waitFor("Докладите са синхронизирани")
        compose.onNodeWithText("Дискуване · Север").assertExists()
        // Reopening the edited report shows the inventory that the edit did not touch.
        compose.onAllNodesWithText("Редактирай")[1].performScrollTo().performClick()
        compose.onNodeWithText("Инвентар: Плуг ПН-4").assertExists()
        formClick("Отказ")

        // Index 0 is the new report; deleting it brings the total back to 8.00.
        compose.onAllNodesWithText("Изтрий")[0].performScrollTo().performClick()
        waitFor("Докладът е изтрит")
        gone("Оран · Север")
        waitFor("Общо: 8.00 ха")
    }

    @Test
    fun exportWritesTheShownReports() {
        login("ivan", "ivan123")
        waitFor("Култивиране · Север")
        click("CSV")
        // The CSV is expected as reports.csv in the app's external files directory, with a header
        // line and the note in quotes.
        val file = File(stub.context.getExternalFilesDir(null), "reports.csv")
        waitFor("Експортирано: ${file.absolutePath}")
        assertEquals(
            listOf("Date,Tractor,Operation,Land,Hectares,Status,Note", "12.12.2025,John Deere 6155R,Култивиране,Север,8.0,APPROVED,\"Първи доклад\""),
            file.readLines()
        )
    }

    @Test
    fun withTheServerDownSyncAndDeleteFailAndTheLocalReportsStay() {
        login("ivan", "ivan123")
        waitFor("Култивиране · Север")
        // With the server stopped after login, both sync and delete fail, and the report is still
        // listed.
        stub.server.stop()
        click("Синхр.")
        waitFor("Failed to connect", substring = true)
        compose.onAllNodesWithText("Изтрий")[0].performScrollTo().performClick()
        waitFor("Failed to connect", substring = true)
        compose.onNodeWithText("Култивиране · Север").assertExists()
    }

    @Test
    fun tasksAreListedAndCompleted() {
        login("ivan", "ivan123")
        waitFor("Задачи")
        click("Задачи")
        waitFor("Оран")
        compose.onNodeWithText("Нива 1 · Север").assertExists()
        compose.onNodeWithText("Приоритет: high · Срок: 2026-12-20").assertExists()
        // Completing task 2 is called directly; the server answers 404, which shows as an error,
        // and the listed task stays pending.
        compose.activity.viewModel.completeTask(2)
        waitFor("Грешка: 404")
        compose.onNodeWithText("Статус: pending").assertExists()
        click("Изпълнена")
        waitFor("Статус: completed")
        gone("Изпълнена")
        // The task completed through the button now carries a completedAt time.
        assertTrue(compose.activity.viewModel.tasks.value.single().completedAt != null)
    }
}
