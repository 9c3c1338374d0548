/*
 * Runs the real MainActivity, so every check goes through its state handling and FileManager
 * rather than a stubbed screen. Fields and buttons are found by their visible text and scrolled
 * into view first, because the main column scrolls. Results are checked both on screen and in the
 * files under the external files directory.
 */
package com.example.myrunning

import android.os.Environment
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

// J2, J3, J4, J10, J13: MainActivity가 붙인 그대로의 메인 화면
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun filesDir() = rule.activity.getExternalFilesDir(null)!!

    private fun enter(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun versionInfoIsWrittenOnceAndShown() {
        val file = File(filesDir(), "MyRunning_version.txt")
        assertTrue(file.readText().startsWith("[My Running App Version Info]"))
        // The file is backdated before the check runs again. A rewrite would change its timestamp,
        // so an unchanged timestamp shows the existing version file was left alone.
        file.setLastModified(1000L)
        FileManager.checkAndSaveVersionInfo(rule.activity)
        assertEquals(1000L, file.lastModified())

        click("버전 정보")
        // The dialog body must be the file's exact text.
        rule.onNodeWithText(file.readText()).assertExists()
        rule.onNodeWithText("닫기").performClick()
        rule.onNodeWithText(file.readText()).assertDoesNotExist()
    }

    @Test
    fun settingsComputeSpmAreSavedAndComeBack() {
        enter("보폭 (cm)", "100")
        enter("페이스 (분)", "5")
        enter("페이스 (초)", "30")
        rule.onNodeWithText("SPM: 182").assertExists()
        // The config file holds the ten RunningConfig fields in declaration order, separated by
        // commas, with the Float fields written as 0.0.
        assertEquals("5,30,100,0,0.0,5,0,0.0,0.0,0", File(filesDir(), "MyRunning_config.txt").readText())

        // 숫자가 아닌 입력은 설정을 바꾸지 않습니다.
        enter("보폭 (cm)", "abc")
        rule.onNodeWithText("SPM: 182").assertExists()

        // After recreation the settings come back from the saved config: SPM stays 182 and the
        // stride field shows 100, not the rejected "abc".
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("SPM: 182").assertExists()
        rule.onNodeWithText("100").assertExists()
    }

    @Test
    fun profileIsSavedListedAndLoaded() {
        enter("보폭 (cm)", "100")
        enter("프로필 이름", "아침 러닝!")
        click("프로필 저장")
        // The file name keeps only the allowed characters, so the space and the "!" are dropped.
        assertTrue(File(filesDir(), "Profile_아침러닝.txt").exists())
        // 허용된 문자가 없는 이름은 저장되지 않습니다.
        enter("프로필 이름", "!!!")
        click("프로필 저장")
        // The list still holds a single name, which shows the "!!!" save created no file.
        assertEquals(listOf("아침러닝"), FileManager.getProfileList(rule.activity))

        enter("보폭 (cm)", "80")
        // At the default 6:00 pace, stride 80 gives 208 and stride 100 gives 167. Loading the
        // profile brings stride 100 back and also writes it to the config file.
        rule.onNodeWithText("SPM: 208").assertExists()
        click("불러오기: 아침러닝")
        rule.onNodeWithText("SPM: 167").assertExists()
        assertTrue(File(filesDir(), "MyRunning_config.txt").readText().startsWith("6,0,100,"))
    }

    @Test
    fun latestRecordIsShownOrToastSaysThereIsNone() {
        click("최근 기록 보기")
        assertEquals("저장된 주행 기록이 없습니다.", ShadowToast.getTextOfLatestToast())

        FileManager.saveRunningRecord(rule.activity, 60000L, 120f, 120f, 50000L, -1L, System.currentTimeMillis(),
            37.5, 127.0, 37.501, 127.0, listOf(LatLng(37.5, 127.0), LatLng(37.501, 127.0)))
        // Records are written to the public Downloads folder under MyRunning, not to the app's
        // files directory. single() also requires exactly one .txt file there.
        val record = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MyRunning")
            .listFiles()!!.single { it.name.endsWith(".txt") }
        click("최근 기록 보기")
        rule.onNodeWithText(record.name).assertExists()
        rule.onNodeWithText("Path: 37.5,127.0;37.501,127.0", substring = true).assertExists()
    }

    @Test
    fun closeFinishesTheApp() {
        assertFalse(rule.activity.isFinishing)
        click("앱 종료")
        // The close button must finish the activity.
        assertTrue(rule.activity.isFinishing)
    }
}
