/*
 * Drives IntroActivity through its permission dialog and fakes the system's answer. The helper
 * first checks that the dialog can be closed and reopened, then confirms it. It reads the request
 * that Robolectric recorded and feeds the chosen result back through onRequestPermissionsResult.
 * Each test then checks whether the activity moved on to MainActivity or stayed.
 */
package com.example.myrunning

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// J1: 시작 화면, 권한 안내 대화상자와 권한 요청
@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<IntroActivity>()

    // 대화상자를 열고 닫은 뒤, 확인을 눌러 권한을 요청하고 결과를 돌려줍니다.
    private fun requestPermissionsAndAnswer(granted: Boolean) {
        rule.onNodeWithText("권한 허용하고 시작하기").performClick()
        rule.onNodeWithText("권한 허용 안내").assertExists()
        // The close button must remove the dialog, so the start button can open it again
        // afterwards.
        rule.onNodeWithText("닫기").performClick()
        rule.onNodeWithText("권한 허용 안내").assertDoesNotExist()

        rule.onNodeWithText("권한 허용하고 시작하기").performClick()
        rule.onNodeWithText("확인 및 계속하기").performClick()
        rule.onNodeWithText("권한 허용 안내").assertDoesNotExist()

        // Robolectric records requestPermissions instead of showing a system prompt. The request
        // must include both fine location and notifications.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)
        // The grant is also made in the application shadow, so later permission checks succeed;
        // the second launch in grantedOpensMainActivity depends on this.
        if (granted) shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result, so two requested permissions give an
        // array of two PERMISSION_DENIED values.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        rule.waitForIdle()
    }

    @Test
    fun grantedOpensMainActivity() {
        requestPermissionsAndAnswer(granted = true)
        assertEquals(MainActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
        assertTrue(rule.activity.isFinishing)

        // 권한이 이미 있으면 다음 시작은 곧바로 메인 화면으로 갑니다.
        val again = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // A fresh IntroActivity built after the grant must start MainActivity and finish without
        // any click.
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun refusedStaysAndSaysSo() {
        requestPermissionsAndAnswer(granted = false)
        // The ?. chain allows for no activity having been started at all; the check only rules out
        // MainActivity.
        assertNotEquals(MainActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity?.component?.className)
        assertFalse(rule.activity.isFinishing)
        assertEquals("위치 권한이 거부되어 앱을 시작할 수 없습니다.", ShadowToast.getTextOfLatestToast())
    }
}
