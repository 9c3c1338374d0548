/*
 * Opens MapActivity over files written straight into the public Downloads/MyRunning folder, then
 * checks what it shows and where it points the camera. A proxy delegate installed before each test
 * records every camera request into cameraUpdates, and the tests read it to see which route was
 * framed. Each test launches its own scenario through openMap, and close() shuts it afterwards.
 * List checks go through waitForText, because the lists fill in later.
 */
package com.example.myrunning

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy

// J11, J12: 지도 화면의 경로 기록과 요약 파일
@RunWith(RobolectricTestRunner::class)
class MapActivityTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Kept so close() can shut the activity after each test; it stays null when a test never opens
     * the map.
     */
    private var scenario: ActivityScenario<MapActivity>? = null

    private val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MyRunning")

    // 카메라 이동 요청마다 메서드 이름과 인자를 적어 둡니다.
    private val cameraUpdates = mutableListOf<List<Any?>>()

    // 기기에서는 Google Play 서비스가 지도를 만들며 CameraUpdateFactory를 초기화합니다. 여기에는 그 서비스가
    // 없으므로 요청만 적어 두는 대리자를 넘깁니다.
    @Before
    fun initCameraUpdateFactory() {
        // For every delegate call, the proxy records the method name followed by its arguments;
        // args is null for a call without arguments, hence orEmpty(). It returns a wrapper around
        // the name, so the library gets a non-null result it can pass along.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICameraUpdateFactoryDelegate::class.java)) { _, method, args ->
            cameraUpdates.add(listOf(method.name) + args.orEmpty())
            ObjectWrapper.wrap(method.name)
        }
        CameraUpdateFactory.zza(delegate as ICameraUpdateFactoryDelegate)
    }

    @After
    fun close() {
        scenario?.close()
    }

    // MainActivity가 하듯 마지막 위치를 넘겨 지도 화면을 엽니다.
    private fun openMap() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MapActivity::class.java)
            .putExtra(MapActivity.EXTRA_FINAL_LAT, 37.5)
            .putExtra(MapActivity.EXTRA_FINAL_LON, 127.0)
        scenario = ActivityScenario.launch(intent)
        rule.waitForIdle()
    }

    // 목록은 IO 스레드에서 읽으므로 글자가 나타날 때까지 기다립니다.
    private fun waitForText(text: String) {
        // Waits up to 5 seconds for at least one node with exactly this text, then lets
        // composition settle before the next assertion.
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
    }

    private fun writeFile(name: String, text: String, modified: Long) {
        // mkdirs is needed because the folder may not exist yet. The modification time set below
        // decides which record counts as the newest.
        dir.mkdirs()
        File(dir, name).apply { writeText(text); setLastModified(modified) }
    }

    @Test
    fun newestRecordIsLoadedAndAllAreListed() {
        writeFile("MR_old.txt", "Path: 37.5,127.0;37.51,127.0\n", 1_000_000L)
        writeFile("MR_new.txt", "Path: 37.6,127.1;37.61,127.1\n", 2_000_000L)
        openMap()
        rule.onNodeWithText("기록 불러오기 완료: MR_new.txt").assertExists()
        // The first camera request must frame the newest file's route, with its two points as the
        // south-west and north-east corners.
        assertEquals(listOf("newLatLngBoundsWithSize", LatLngBounds(LatLng(37.6, 127.1), LatLng(37.61, 127.1))), cameraUpdates.first().take(2))

        rule.onNodeWithText("기록 불러오기").performClick()
        waitForText("MR_old.txt")
        rule.onNodeWithText("MR_new.txt").assertExists()
    }

    // 경로가 빈 최신 기록은 현재 위치 대체 화면으로 가고, 목록에서 다른 기록을 고를 수 있습니다.
    @Test
    fun emptyPathFallsBackAndAnotherRecordCanBePicked() {
        writeFile("MR_route.txt", "Path: 37.5,127.0;37.51,127.0\n", 1_000_000L)
        // This empty-path file is newer than MR_route, so it is the one opened first.
        writeFile("MR_empty.txt", "Path: \n", 2_000_000L)
        openMap()
        rule.onNodeWithText("기록된 데이터가 없습니다. (위치 권한 필요)").assertExists()

        rule.onNodeWithText("기록 불러오기").performClick()
        waitForText("MR_route.txt")
        rule.onNodeWithText("MR_route.txt").performClick()
        rule.onNodeWithText("기록 불러오기 완료: MR_route.txt").assertExists()
        // first() must hold the picked route's bounds, so the assertion expects the fallback to
        // have sent no camera request.
        assertEquals(LatLngBounds(LatLng(37.5, 127.0), LatLng(37.51, 127.0)), cameraUpdates.first()[1])
    }

    @Test
    fun withoutRecordsTheFallbackSaysSo() {
        // With no record files at all, the same fallback text appears.
        openMap()
        rule.onNodeWithText("기록된 데이터가 없습니다. (위치 권한 필요)").assertExists()
    }

    @Test
    fun summariesAreListedAndShown() {
        writeFile("MS_run.txt", "SPM : 182 / 보폭 : 100 cm\n", 1_000_000L)
        openMap()
        rule.onNodeWithText("요약 보기").performClick()
        waitForText("MS_run.txt")
        rule.onNodeWithText("MS_run.txt").performClick()
        // Waits for the file's full text, newline included; once a file is picked, the selection
        // list must be closed.
        waitForText("SPM : 182 / 보폭 : 100 cm\n")
        rule.onNodeWithText("요약 파일 선택").assertDoesNotExist()
    }

    @Test
    fun withoutSummariesTheListSaysSo() {
        openMap()
        rule.onNodeWithText("요약 보기").performClick()
        waitForText("저장된 요약 파일(MS)이 없습니다.")
    }
}
