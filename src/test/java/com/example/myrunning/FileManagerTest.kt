/*
 * Checks FileManager's file formats directly against the Robolectric app's external files
 * directory, with no activity involved. loadConfigFrom writes raw text into the config file, so
 * loading can be tried on input that saveConfig would never write.
 */
package com.example.myrunning

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

// 작업들이 기대는 FileManager의 규칙: 설정 형식과 그 대체값, 경로 읽기, 요약 수치
@RunWith(RobolectricTestRunner::class)
class FileManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun loadConfigFrom(text: String): RunningConfig {
        File(context.getExternalFilesDir(null), "MyRunning_config.txt").writeText(text)
        return FileManager.loadConfig(context)
    }

    @Test
    fun configFallsBackWholeOrPerField() {
        // Every value differs from its default, so the round trip shows that each field is written
        // and read back in its own place.
        val config = RunningConfig(5, 30, 100, 1, 0.5f, 4, 45, 0.4f, 2.5f, 3)
        FileManager.saveConfig(context, config)
        assertEquals(config, FileManager.loadConfig(context))
        // 10개보다 적으면 모두 기본값, 숫자가 아닌 칸은 그 칸만 기본값입니다.
        assertEquals(RunningConfig(), loadConfigFrom("5,30,100,1,0.5,4,45,0.4,2.5"))
        // In this ten-value line, "x" in the strideCm slot becomes 70 and "y" in the intDurKm slot
        // becomes 0, while all the other values are kept.
        assertEquals(config.copy(strideCm = 70, intDurKm = 0f), loadConfigFrom("5,30,x,1,0.5,4,45,y,2.5,3"))
    }

    @Test
    fun pathParsingStopsAtABadNumber() {
        val file = File(context.getExternalFilesDir(null), "MR_bad.txt")
        file.writeText("Running Record Data\nPath: 37.5,127.0;37.6;x,127.1;37.7,127.2\n")
        // Parsing stops instead of skipping, so the well-formed 37.7,127.2 after the malformed
        // entries is not returned.
        assertEquals(listOf(LatLng(37.5, 127.0)), FileManager.parsePathFromFile(file))
    }

    @Test
    fun summaryFigures() {
        // 1,800,000 ms is 30 minutes and 5000 m is 5 km. That gives 5 / 30 = 0.167 km per minute,
        // 6.0 minutes per km and 10.0 km per hour, which the second assertion expects.
        val summary = FileManager.saveRunningSummary(context, 1_800_000L, 5000f, System.currentTimeMillis(),
            0.0, 0.0, 0.0, 0.0, 182, 100, 5, 30)
        assertTrue(summary.contains("운동 경과 시간: 00:30:00\n운동 경과 거리: 5.00 km\n"))
        assertTrue(summary.contains("평균 0.167 km / min\n평균 6.0 min / km\n평균 10.0 km / hour\n"))
    }
}
