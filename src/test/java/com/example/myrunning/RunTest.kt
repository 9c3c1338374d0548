/*
 * Runs a whole workout without a device. MainActivity starts LocationTrackingService, and the test
 * builds that service itself from the recorded start intent. It then pushes GPS fixes into the
 * service and watches broadcasts, spoken text, tones, files and the screen. startRun must come
 * first in each test, because it sets startIntent and service, and the service built there is
 * destroyed after every test.
 */
package com.example.myrunning

import android.content.Intent
import android.location.Location
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

// J5 ~ J9: 메인 화면에서 시작한 운동이 서비스를 거쳐 화면과 기록 파일로 이어지는지 확인합니다.
// Google Play 서비스가 없으므로 GPS 위치는 서비스의 locationCallback에 직접 넘깁니다.
@RunWith(RobolectricTestRunner::class)
class RunTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private var service: ServiceController<LocationTrackingService>? = null
    /**
     * Set by startRun; reading it before then throws, as any unset lateinit does.
     */
    private lateinit var startIntent: Intent

    @After
    fun stopService() {
        service?.destroy()
    }

    private fun enter(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun nextStartedService(): Intent? = shadowOf(rule.activity.application).nextStartedService

    // 시작 버튼을 누르고, 안드로이드가 하듯 그 인텐트로 서비스를 만들어 시작합니다.
    private fun startRun(): LocationTrackingService {
        // Robolectric only records startService and does not run it. The intent is taken back and
        // used to create the service and call onStartCommand with start id 1.
        click("운동 시작")
        startIntent = nextStartedService()!!
        service = Robolectric.buildService(LocationTrackingService::class.java, startIntent).create().startCommand(0, 1)
        return service!!.get()
    }

    private fun deliverFix(tracking: LocationTrackingService, lat: Double, lon: Double) {
        // The callback field is private, so it is reached by reflection. Calling onLocationResult
        // stands in for a fix arriving from the location provider.
        val field = LocationTrackingService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        val location = Location("gps").apply { latitude = lat; longitude = lon }
        (field.get(tracking) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
        // Idling the main looper runs whatever the fix queued there, and waitForIdle then lets the
        // screen recompose before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    /**
     * Returns, in order, what the most recently created TextToSpeech was asked to say.
     */
    private fun spokenTexts(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    private fun recordFiles(): List<String> =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MyRunning").list()?.sorted() ?: emptyList()

    private fun waitForTones(count: Int) {
        val deadline = System.currentTimeMillis() + 10000
        // Polls every 10 ms for up to 10 seconds, because tones keep arriving after the start call
        // returns. On timeout it returns quietly and leaves the caller's assertion to fail.
        while (ShadowToneGenerator.getPlayedTones().size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun startRunsTheServiceWithTheSettingsOnce() {
        enter("시작 거리 (km)", "0.5")
        enter("반복 횟수", "2")
        val tracking = startRun()
        assertEquals(LocationTrackingService.ACTION_START_TRACKING, startIntent.action)
        // 6분 0초, 보폭 70 cm → 238 SPM, 인터벌 5분 0초 → 286 SPM
        assertEquals(238, startIntent.getIntExtra(LocationTrackingService.EXTRA_SPM, -1))
        // Stride 70 cm is about 1428.6 steps per km. Over 5 minutes that is 285.7 steps per
        // minute, expected as 286; over 6 minutes it is 238.1, expected as 238.
        assertEquals(286, startIntent.getIntExtra(LocationTrackingService.EXTRA_INTERVAL_SPM, -1))
        assertEquals(0.5f, startIntent.getFloatExtra(LocationTrackingService.EXTRA_INTERVAL_START_KM, -1f))
        assertEquals(2, startIntent.getIntExtra(LocationTrackingService.EXTRA_INTERVAL_REPEATS, -1))
        // The service must be in the foreground with the recording notification, whose title is
        // read from the standard android.title extra.
        val notification = shadowOf(tracking).lastForegroundNotification
        assertEquals("달리기 기록 중", notification.extras.getString("android.title"))
        waitForTones(1)
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())

        // A second start while the run is going must not start another service.
        click("운동 시작")
        assertNull(nextStartedService())
    }

    @Test
    fun fixesAreSummedBroadcastAndShown() {
        val tracking = startRun()
        deliverFix(tracking, 37.5, 127.0)
        // The second fix is 0.0099 degrees of latitude north of the first, roughly 1.1 km, so the
        // check is 1100 m within 5 m.
        deliverFix(tracking, 37.5099, 127.0)

        val update = shadowOf(rule.activity.application).broadcastIntents.last { it.action == LocationTrackingService.ACTION_LOCATION_UPDATE }
        // 위치가 담긴 방송은 이 앱에만 갑니다.
        assertEquals(rule.activity.packageName, update.`package`)
        val distance = update.getFloatExtra(LocationTrackingService.EXTRA_DISTANCE, 0f)
        assertEquals(1100f, distance, 5f)
        assertTrue(update.getLongExtra(LocationTrackingService.EXTRA_TIME, -1L) >= 0L)
        assertTrue(update.getFloatExtra(LocationTrackingService.EXTRA_DISTANCE_PER_MIN, 0f) > 0f)
        // Both split times must be set once the run has passed 100 m and 1000 m, and 1100 m covers
        // both. On screen the 100 m split reads 00:00, because both fixes come in well under a
        // second.
        assertTrue(update.getLongExtra(LocationTrackingService.EXTRA_TIME_100M, -1L) >= 0L)
        assertTrue(update.getLongExtra(LocationTrackingService.EXTRA_TIME_1000M, -1L) >= 0L)
        assertEquals(37.5099, update.getDoubleExtra(LocationTrackingService.EXTRA_LAT, 0.0), 1e-9)
        rule.onNodeWithText("거리: 1.10 km").assertExists()
        rule.onNodeWithText("최근 100m 기록: 00:00").assertExists()
    }

    @Test
    fun kilometresAndIntervalPhasesAreAnnounced() {
        enter("시작 거리 (km)", "0.5")
        enter("인터벌 거리 (km)", "0.5")
        enter("반복 횟수", "1")
        val tracking = startRun()
        deliverFix(tracking, 37.5, 127.0)
        // This fix is about 556 m from the start, past the 0.5 km start of the interval but short
        // of its end.
        deliverFix(tracking, 37.505, 127.0)
        assertEquals(listOf("인터벌 훈련 구간입니다. 지정된 페이스로 변경됩니다."), spokenTexts())
        // This fix is about 1112 m from the start. It passes both the interval's end at 1.0 km and
        // the first kilometre, and the interval message must come before the kilometre one.
        deliverFix(tracking, 37.51, 127.0)
        assertEquals(
            listOf(
                "인터벌 훈련 구간입니다. 지정된 페이스로 변경됩니다.",
                "인터벌 훈련이 종료되었습니다. 기본 페이스로 복귀합니다.",
                "1킬로미터 경과했습니다."
            ),
            spokenTexts()
        )
    }

    @Test
    fun pacemakerSoundsEverySecondBeatAndStopsWhenSwitchedOff() {
        // 1분 40초, 보폭 100 cm → 600 SPM, 100 ms마다 한 박자
        enter("보폭 (cm)", "100")
        enter("페이스 (분)", "1")
        enter("페이스 (초)", "40")
        enter("건너뛸 박자 수", "1")
        val tracking = startRun()
        waitForTones(1)
        // Counting starts at the first tone heard, so start-up delay does not use up the beat
        // budget.
        val firstTones = ShadowToneGenerator.getPlayedTones().size
        val firstSeen = System.currentTimeMillis()
        waitForTones(firstTones + 3)
        val tones = ShadowToneGenerator.getPlayedTones().size - firstTones
        // Beats are 100 ms apart, plus the one at the start, so 700 ms gives at most 8 beats and
        // the check allows at most (8 + 1) / 2 = 4 tones.
        val beatsAtMost = (System.currentTimeMillis() - firstSeen) / 100 + 1
        // 두 박자에 한 번만 소리가 나므로, 그동안 지난 박자 수의 절반을 넘게 울리지 않습니다.
        assertTrue("$tones tones in at most $beatsAtMost beats", tones in 3..(beatsAtMost + 1) / 2)

        // Turning the sound switch off must make MainActivity send ACTION_UPDATE_PACEMAKER with
        // SPM 0. As with the start, the test hands that intent to the running service itself.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        val update = nextStartedService()!!
        assertEquals(LocationTrackingService.ACTION_UPDATE_PACEMAKER, update.action)
        assertEquals(0, update.getIntExtra(LocationTrackingService.EXTRA_SPM, -1))
        tracking.onStartCommand(update, 0, 2)
        // The first pause lets any beat already under way finish. The next 300 ms would hold three
        // beats at 600 SPM, and none of them may sound.
        Thread.sleep(150)
        val afterStop = ShadowToneGenerator.getPlayedTones().size
        Thread.sleep(300)
        assertEquals(afterStop, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun stopSavesTheRouteAndShowsTheSummary() {
        val tracking = startRun()
        deliverFix(tracking, 37.5, 127.0)
        deliverFix(tracking, 37.501, 127.0)
        // Stopping must stop the service and write three files: the MR_ text record with the path,
        // a .gpx file of the same name with each fix as a trkpt, and an MS_ summary whose text
        // also appears in the dialog.
        click("운동 종료 및 저장")

        assertEquals(LocationTrackingService::class.java.name, shadowOf(rule.activity.application).nextStoppedService.component?.className)
        val files = recordFiles()
        assertEquals(3, files.size)
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MyRunning")
        val record = files.single { it.startsWith("MR_") && it.endsWith(".txt") }
        assertTrue(File(dir, record).readText().contains("Path: 37.5,127.0;37.501,127.0"))
        assertTrue(File(dir, record.removeSuffix(".txt") + ".gpx").readText().contains("<trkpt lat=\"37.501\" lon=\"127.0\">"))
        val summary = File(dir, files.single { it.startsWith("MS_") }).readText()
        assertTrue(summary.startsWith("SPM : 238 / 보폭 : 70 cm / 1KM : 6 분 0 초"))
        rule.onNodeWithText("방금 완료한 운동 요약").assertExists()
        rule.onNodeWithText(summary).assertExists()
    }

    @Test
    fun stopWithoutRouteSavesNothing() {
        // With no fixes, stopping still stops the service, but it writes nothing and only shows
        // the toast.
        startRun()
        click("운동 종료 및 저장")
        assertEquals("저장할 주행 기록이 없습니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), recordFiles())
        assertEquals(LocationTrackingService::class.java.name, shadowOf(rule.activity.application).nextStoppedService.component?.className)
    }
}
