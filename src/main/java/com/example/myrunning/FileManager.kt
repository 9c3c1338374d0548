/*
 * Stores the running app's data as plain-text files. The version stamp, the current pacing
 * configuration and named configuration profiles live in the app's external files directory.
 * Finished-run records and summaries go to a MyRunning folder under the public Downloads
 * directory. Configurations and profiles share one comma-separated ten-field format, written by
 * serializeConfig and read by deserializeConfig. Each run record is a text file plus a GPX track
 * under one MR_ base name built from start date, times and reverse-geocoded place names, while
 * summaries use an MS_ prefix. Most methods catch their own exceptions, logging and returning a
 * default instead of throwing.
 */
package com.example.myrunning

import android.content.Context
import android.location.Geocoder
import android.os.Environment
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileManager {

    private const val TAG = "FileManager"
    /**
     * The config and version files sit in the same directory as profiles, but neither name starts
     * with PROFILE_PREFIX, so getProfileList never reports them as profiles.
     */
    private const val CONFIG_FILE_NAME = "MyRunning_config.txt"
    private const val VERSION_FILE_NAME = "MyRunning_version.txt"
    // 기록 저장 경로 상수 (Downloads > MyRunning)
    private const val RECORD_DIR_NAME = "MyRunning"
    // 프로필 파일 접두사
    private const val PROFILE_PREFIX = "Profile_"

    // 모든 파일의 버전을 통합하여 관리합니다.
    fun checkAndSaveVersionInfo(context: Context) {
        // 모든 소스 파일의 버전을 다 출력
        val currentVersion = """
            [My Running App Version Info]
            MainActivity : v038
            FileManager : v014
            LocationTrackingService : v011
            MapActivity : v011
            PaceMakerService : v003
            IntroActivity : v002
        """.trimIndent()

        // Both sides are trimmed before comparing, so only a change in the version lines
        // themselves, not trailing whitespace, causes the file to be rewritten.
        try {
            val file = File(context.getExternalFilesDir(null), VERSION_FILE_NAME)
            if (file.exists()) {
                val existingContent = file.readText().trim()
                if (existingContent == currentVersion.trim()) {
                    return
                }
            }
            file.writeText(currentVersion)
            Log.d(TAG, "Version info updated successfully.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check or save version info", e)
        }
    }

    /**
     * Callers always get a displayable string: the file text, or a Korean message when the file is
     * missing or reading fails.
     */
    fun readVersionInfo(context: Context): String {
        return try {
            val file = File(context.getExternalFilesDir(null), VERSION_FILE_NAME)
            if (file.exists()) {
                file.readText()
            } else {
                "버전 정보 파일이 존재하지 않습니다."
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read version info", e)
            "버전 정보를 읽어오는 중 오류가 발생했습니다."
        }
    }

    // --- Running Configuration Logic ---

    private fun serializeConfig(config: RunningConfig): String {
        // Field order is the file format: deserializeConfig reads positions 0 to 9 in this same
        // order, so adding or moving a field means changing both. Float fields print with a
        // decimal point, e.g. "6,0,70,0,0.0,5,0,0.0,0.0,0".
        return "${config.paceMin},${config.paceSec},${config.strideCm},${config.skipCount}," +
                "${config.intStartKm},${config.intPaceMin},${config.intPaceSec}," +
                "${config.intDurKm},${config.intDurMin},${config.intRepeat}"
    }

    private fun deserializeConfig(data: String): RunningConfig {
        val parts = data.split(",")
        // Fewer than ten fields discards the whole line in favour of RunningConfig(). Extra fields
        // are ignored. A single unparsable field falls back only to its own literal default.
        if (parts.size >= 10) {
            return RunningConfig(
                paceMin = parts[0].toIntOrNull() ?: 6,
                paceSec = parts[1].toIntOrNull() ?: 0,
                strideCm = parts[2].toIntOrNull() ?: 70,
                skipCount = parts[3].toIntOrNull() ?: 0,
                intStartKm = parts[4].toFloatOrNull() ?: 0f,
                intPaceMin = parts[5].toIntOrNull() ?: 5,
                intPaceSec = parts[6].toIntOrNull() ?: 0,
                intDurKm = parts[7].toFloatOrNull() ?: 0f,
                intDurMin = parts[8].toFloatOrNull() ?: 0f,
                intRepeat = parts[9].toIntOrNull() ?: 0
            )
        }
        return RunningConfig()
    }

    fun saveConfig(context: Context, config: RunningConfig) {
        try {
            val file = File(context.getExternalFilesDir(null), CONFIG_FILE_NAME)
            file.writeText(serializeConfig(config))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save config", e)
        }
    }

    /**
     * A missing file and any read error both yield RunningConfig(). Unlike loadProfile, errors
     * here are not logged.
     */
    fun loadConfig(context: Context): RunningConfig {
        return try {
            val file = File(context.getExternalFilesDir(null), CONFIG_FILE_NAME)
            if (file.exists()) {
                deserializeConfig(file.readText().trim())
            } else {
                RunningConfig()
            }
        } catch (e: Exception) {
            RunningConfig()
        }
    }

    // --- Profile Save/Load Logic ---

    /**
     * 현재 설정을 지정된 이름의 프로필로 저장합니다.
     * 파일명은 "Profile_{이름}.txt" 형식으로 저장됩니다.
     */
    fun saveProfile(context: Context, profileName: String, config: RunningConfig) {
        try {
            // 파일 시스템에 적합하지 않은 문자 제거
            val safeName = profileName.replace(Regex("[^a-zA-Z0-9가-힣]"), "")
            // A name made only of stripped characters is silently not saved.
            if (safeName.isEmpty()) return

            val file = File(context.getExternalFilesDir(null), "$PROFILE_PREFIX$safeName.txt")
            file.writeText(serializeConfig(config))
            Log.d(TAG, "Profile saved: $safeName")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save profile", e)
        }
    }

    /**
     * 지정된 이름의 프로필을 불러옵니다.
     */
    fun loadProfile(context: Context, profileName: String): RunningConfig? {
        return try {
            // The same filter as saveProfile is applied, so the original display name finds the
            // file saveProfile wrote. An all-stripped name looks up "Profile_.txt".
            val safeName = profileName.replace(Regex("[^a-zA-Z0-9가-힣]"), "")
            val file = File(context.getExternalFilesDir(null), "$PROFILE_PREFIX$safeName.txt")
            if (file.exists()) {
                deserializeConfig(file.readText().trim())
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load profile", e)
            null
        }
    }

    /**
     * 저장된 모든 프로필 이름 목록을 반환합니다.
     */
    fun getProfileList(context: Context): List<String> {
        return try {
            val dir = context.getExternalFilesDir(null)
            // A null directory gives an empty list. The names returned are the sanitized forms,
            // sorted in plain string order.
            dir?.listFiles()
                ?.filter { it.name.startsWith(PROFILE_PREFIX) && it.name.endsWith(".txt") }
                ?.map { it.name.removePrefix(PROFILE_PREFIX).removeSuffix(".txt") }
                ?.sorted() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // --- Running Record Logic ---

    private fun getLocationName(context: Context, lat: Double, lon: Double): String {
        // Geocoder 사용 가능 여부 확인
        @Suppress("DEPRECATION")
        if (!Geocoder.isPresent() || lat == 0.0 || lon == 0.0) return "UnknownLocation"

        // Reached only when a geocoder exists and neither coordinate is exactly 0.0, which the
        // check above treats as having no fix.
        return try {
            val geocoder = Geocoder(context, Locale.getDefault())
            // This synchronous overload blocks the calling thread until the lookup returns.
            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocation(lat, lon, 1)
            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0]
                // Falls back from city to district to street, and finally to the literal
                // "Location".
                val name = address.locality ?: address.subLocality ?: address.thoroughfare ?: "Location"
                // Filtered like profile names so the result can sit inside a file name. A name
                // with none of the allowed characters becomes empty, leaving two adjacent
                // underscores in the record name.
                name.replace(Regex("[^a-zA-Z0-9가-힣]"), "")
            } else {
                "UnknownLocation"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Geocoder failed for Lat: $lat, Lon: $lon", e)
            "UnknownLocation"
        }
    }

    fun saveRunningRecord(
        context: Context,
        timeMs: Long,
        distanceM: Float,
        distancePerMin: Float,
        time100m: Long,
        time1000m: Long,
        appStartTimeMs: Long,
        startLat: Double,
        startLon: Double,
        endLat: Double,
        endLon: Double,
        path: List<LatLng>
    ) {
        try {
            val sdfDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            val sdfTime = SimpleDateFormat("HHmmss", Locale.getDefault())
            val dateStr = sdfDate.format(Date(appStartTimeMs))
            val startTimeStr = sdfTime.format(Date(appStartTimeMs))
            // The end time is the moment of saving, while the date comes only from the start. A
            // run crossing midnight therefore keeps the start date.
            val endTimeStr = sdfTime.format(Date())
            val startLocName = getLocationName(context, startLat, startLon)
            val endLocName = getLocationName(context, endLat, endLon)
            // Gives a name like MR_yyyyMMdd_HHmmss_StartPlace_HHmmss_EndPlace, shared by the .txt
            // and .gpx files.
            val baseFileName = "MR_${dateStr}_${startTimeStr}_${startLocName}_${endTimeStr}_${endLocName}"
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val myRunningDir = File(downloadDir, RECORD_DIR_NAME)
            // The result of mkdirs is not checked. If the folder cannot be created, the writeText
            // call below throws and the catch logs it.
            if (!myRunningDir.exists()) {
                myRunningDir.mkdirs()
            }

            val txtFile = File(myRunningDir, "$baseFileName.txt")
            // Points are written as "lat,lon" joined by ";", the exact shape parsePathFromFile
            // splits back apart.
            val pathString = path.joinToString(";") { "${it.latitude},${it.longitude}" }
            val txtContent = buildString {
                append("Running Record Data\n")
                append("------------------------\n")
                append("Date: $dateStr\n")
                append("Start Time: $startTimeStr ($startLocName)\n")
                append("End Time: $endTimeStr ($endLocName)\n")
                append("Total Time (ms): $timeMs\n")
                append("Total Distance (m): $distanceM\n")
                append("Distance per Minute (m/min): $distancePerMin\n")
                append("100m Reached Time (ms): $time100m\n")
                append("1000m Reached Time (ms): $time1000m\n")
                // parsePathFromFile finds the path by this "Path: " prefix, so the label must not
                // change.
                append("Path: $pathString\n")
            }
            txtFile.writeText(txtContent)
            // The GPX track holds only latitude and longitude per point, with no timestamps or
            // elevation. An empty path yields an empty trkseg.
            val gpxFile = File(myRunningDir, "$baseFileName.gpx")
            val gpxContent = buildString {
                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                append("<gpx version=\"1.1\" creator=\"MyRunningApp\">\n")
                append("  <trk>\n")
                append("    <name>My Running - $baseFileName</name>\n")
                append("    <trkseg>\n")
                path.forEach { point ->
                    append("      <trkpt lat=\"${point.latitude}\" lon=\"${point.longitude}\"></trkpt>\n")
                }
                append("    </trkseg>\n")
                append("  </trk>\n")
                append("</gpx>\n")
            }
            gpxFile.writeText(gpxContent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save running record", e)
        }
    }

    fun getAllRecordFiles(): List<File> {
        return getRecordDirTextFiles("MR_")
    }

    // MS_ 요약 파일만, 최근 수정 순서로 반환합니다.
    fun getAllSummaryFiles(): List<File> = getRecordDirTextFiles("MS_")

    /**
     * There is no try here, so a failing directory listing propagates to the caller. The ".txt"
     * filter keeps the GPX companions out of the list.
     */
    private fun getRecordDirTextFiles(prefix: String): List<File> {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val myRunningDir = File(downloadDir, RECORD_DIR_NAME)
        if (!myRunningDir.exists()) return emptyList()
        // The newest file by modification time comes first.
        return myRunningDir.listFiles()?.filter { it.name.startsWith(prefix) && it.name.endsWith(".txt") }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    /**
     * This is the most recently modified MR_ text record, or null when none exist.
     */
    fun getLatestRecordFile(): File? {
        return getAllRecordFiles().firstOrNull()
    }

    /**
     * Only lines starting with "Path: " are read. Pairs that do not split into exactly two parts
     * are skipped, so "37.5,127.0;bad" yields one point.
     */
    fun parsePathFromFile(file: File): List<LatLng> {
        val pathList = mutableListOf<LatLng>()
        try {
            file.forEachLine { line ->
                if (line.startsWith("Path: ")) {
                    val pathStr = line.removePrefix("Path: ").trim()
                    if (pathStr.isNotEmpty()) {
                        pathStr.split(";").forEach { pointStr ->
                            val latLng = pointStr.split(",")
                            if (latLng.size == 2) {
                                // A non-numeric value such as "37.5,abc" throws here. The empty
                                // catch then ends parsing and returns the points collected so far.
                                pathList.add(LatLng(latLng[0].toDouble(), latLng[1].toDouble()))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {}
        return pathList
    }

    // 요약 기록 파일 저장
    fun saveRunningSummary(
        context: Context,
        timeMs: Long,
        distanceM: Float,
        appStartTimeMs: Long,
        startLat: Double,
        startLon: Double,
        endLat: Double,
        endLon: Double,
        spm: Int,
        stride: Int,
        paceMin: Int,
        paceSec: Int
    ): String {
        // 요약 기록 파일을 저장하고 요약 문자열을 반환합니다. 파일 쓰기에 실패해도 요약 문자열은 반환됩니다.
        try {
            val sdfDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            val sdfTime = SimpleDateFormat("HHmmss", Locale.getDefault())

            val dateStr = sdfDate.format(Date(appStartTimeMs))
            val startTimeStr = sdfTime.format(Date(appStartTimeMs))
            val endTimeStr = sdfTime.format(Date())

            val startLocName = getLocationName(context, startLat, startLon)
            val endLocName = getLocationName(context, endLat, endLon)

            // 파일명: MS_날짜_시작시간_시작위치_완료시간_완료위치.txt
            val fileName = "MS_${dateStr}_${startTimeStr}_${startLocName}_${endTimeStr}_${endLocName}.txt"

            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val myRunningDir = File(downloadDir, RECORD_DIR_NAME)
            if (!myRunningDir.exists()) myRunningDir.mkdirs()

            val file = File(myRunningDir, fileName)

            // 계산 로직
            val minutes = timeMs / 60000.0
            // Example: 1,800,000 ms over 5000 m gives minutes 30, hours 0.5 and distKm 5.0. That
            // yields 0.167 km/min, 6.0 min/km and 10.0 km/h below.
            val hours = timeMs / (1000.0 * 60 * 60)
            val distKm = distanceM / 1000.0

            // Each ratio is guarded against a zero divisor, so a zero time or zero distance
            // reports 0.0 instead of Infinity or NaN.
            val kmPerMin = if (minutes > 0) distKm / minutes else 0.0
            val minPerKm = if (distKm > 0) minutes / distKm else 0.0
            val speedKmH = if (hours > 0) distKm / hours else 0.0

            val seconds = (timeMs / 1000) % 60
            val minutesPart = (timeMs / (1000 * 60)) % 60
            // The hour part wraps at 24, so a run of 25 hours displays as 01.
            val hoursPart = (timeMs / (1000 * 60 * 60)) % 24
            // For the example above this gives "00:30:00".
            val timeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", hoursPart, minutesPart, seconds)
            val distanceKmStr = String.format(Locale.getDefault(), "%.2f km", distKm)

            // 요약 문자열 구성
            val summary = buildString {
                append("SPM : $spm / 보폭 : $stride cm / 1KM : $paceMin 분 $paceSec 초\n")
                append("운동 경과 시간: $timeStr\n")
                append("운동 경과 거리: $distanceKmStr\n")
                append(String.format(Locale.getDefault(), "평균 %.3f km / min\n", kmPerMin))
                append(String.format(Locale.getDefault(), "평균 %.1f min / km\n", minPerKm))
                append(String.format(Locale.getDefault(), "평균 %.1f km / hour\n", speedKmH))
            }

            // Failures thrown before the summary is built reach the outer catch, which returns an
            // empty string.
            try {
                file.writeText(summary)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save summary record", e)
            }
            return summary
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save summary record", e)
            return ""
        }
    }
}
