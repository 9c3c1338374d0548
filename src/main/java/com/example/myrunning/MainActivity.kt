/*
 * Hosts the running screen: it keeps live workout numbers and dialog flags in Compose state,
 * passes them to MainScreen, and turns MainScreen's callbacks into intents for
 * LocationTrackingService and calls to FileManager. Distance, pace, split times and position
 * arrive by broadcast from the service, while elapsed time is also recomputed once a second from a
 * local start timestamp. Starting a workout resets every stat and the path, records the start time
 * and starts the service in the foreground. Stopping saves a record and a summary only when path
 * points were collected, then stops the service. Config changes are saved and turned into
 * steps-per-minute values, which reach the service only while a workout runs.
 */
package com.example.myrunning

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

class MainActivity : ComponentActivity() {
    // 실시간 주행 통계 상태
    val runTimeState = mutableLongStateOf(0L)
    /**
     * Written only by the location broadcast and reset to zero when a workout starts.
     */
    private val runDistanceState = mutableFloatStateOf(0f)
    private val runDistancePerMinState = mutableFloatStateOf(0f)
    /**
     * -1 means no 100 m split has been reported. Both split fields start at -1, are reset to -1 on
     * start, and the receiver also falls back to -1 when the extra is missing.
     */
    private val runTime100mState = mutableLongStateOf(-1L)
    private val runTime1000mState = mutableLongStateOf(-1L)
    /**
     * Stays zero until the first workout starts. The one-second loop derives run time only while
     * this value is positive.
     */
    val appStartTimeMsState = mutableLongStateOf(0L)
    /**
     * Refreshed every second by the LaunchedEffect loop, so MainScreen gets a ticking clock even
     * when no workout is running.
     */
    val currentTimeMsState = mutableLongStateOf(System.currentTimeMillis())
    /**
     * 0.0 stands for "no fix yet". The receiver adds no path point when either coordinate is 0.0.
     */
    private val currentLatState = mutableDoubleStateOf(0.0)
    private val currentLonState = mutableDoubleStateOf(0.0)

    // 설정 상태
    private val runningConfigState = mutableStateOf(RunningConfig())

    /**
     * Steps per minute for the main pace. The initial 120 is replaced in onCreate by
     * recalculateSpms, and it becomes 0 when the pace or stride is not positive.
     */
    private val calculatedSpmState = mutableIntStateOf(120)
    /**
     * Interval SPM is not passed to MainScreen. It is only sent to the service with
     * ACTION_START_TRACKING.
     */
    private val intervalCalculatedSpmState = mutableIntStateOf(0)
    /**
     * When false, every SPM extra sent to the service is 0 instead of the calculated value.
     */
    private val isSoundEnabledState = mutableStateOf(true)

    // 워크아웃 실행 상태
    val isWorkoutRunning = mutableStateOf(false)

    // 실시간 주행 좌표 리스트 (주행 기록 저장용)
 private val currentPathList = ArrayList<LatLng>()

    // 주행 요약 팝업창 상태
 private val showSummaryDetailDialogState = mutableStateOf(false)
 /**
  * Title and content are always set together, either by onShowDetail or after a workout is saved.
  */
 private val selectedSummaryContentState = mutableStateOf("")
 private val selectedSummaryTitleState = mutableStateOf("")

    // 버전 정보 팝업창 상태
 private val showVersionDialogState = mutableStateOf(false)
 /**
  * Reloaded from FileManager.readVersionInfo each time the version dialog is opened.
  */
 private val versionInfoContentState = mutableStateOf("")

 // 백그라운드 서비스 브로드캐스트 리시버
 private val locationUpdateReceiver = object : BroadcastReceiver() {
        // Copies each snapshot from the service into state, using 0 or -1 when an extra is
        // missing. While a workout runs, the one-second loop overwrites run time again, so both
        // sources write it.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == LocationTrackingService.ACTION_LOCATION_UPDATE) {
                runDistanceState.floatValue = intent.getFloatExtra(LocationTrackingService.EXTRA_DISTANCE, 0f)
                runTimeState.longValue = intent.getLongExtra(LocationTrackingService.EXTRA_TIME, 0L)
                runDistancePerMinState.floatValue = intent.getFloatExtra(LocationTrackingService.EXTRA_DISTANCE_PER_MIN, 0f)
                runTime100mState.longValue = intent.getLongExtra(LocationTrackingService.EXTRA_TIME_100M, -1L)
                runTime1000mState.longValue = intent.getLongExtra(LocationTrackingService.EXTRA_TIME_1000M, -1L)
                
                currentLatState.doubleValue = intent.getDoubleExtra(LocationTrackingService.EXTRA_LAT, 0.0)
                currentLonState.doubleValue = intent.getDoubleExtra(LocationTrackingService.EXTRA_LON, 0.0)

                // A point is appended only when both coordinates are nonzero. A broadcast without
                // a fix adds nothing, and a real position lying exactly on latitude 0 or longitude
                // 0 is also skipped.
                if (currentLatState.doubleValue != 0.0 && currentLonState.doubleValue != 0.0) {
                    currentPathList.add(LatLng(currentLatState.doubleValue, currentLonState.doubleValue))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 앱 실행 시 버전 정보를 확인하고 파일로 저장
        FileManager.checkAndSaveVersionInfo(this)

        // 설정 로드 및 SPM 계산
        val loadedConfig = FileManager.loadConfig(this)
        runningConfigState.value = loadedConfig
        recalculateSpms(loadedConfig)

        // 백그라운드 브로드캐스트 리시버 등록
        val intentFilter = IntentFilter(LocationTrackingService.ACTION_LOCATION_UPDATE)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app. The
        // receiver stays registered until onDestroy, so updates arrive only while this activity
        // instance exists.
        ContextCompat.registerReceiver(
            this,
            locationUpdateReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        setContent {
            // 1초마다 UI 타이머용 현재 시간 동기화
            LaunchedEffect(Unit) {
                // Keyed on Unit, so the loop starts once per composition and is cancelled with it.
                while (true) {
                    currentTimeMsState.longValue = System.currentTimeMillis()
                    
                    // 워크아웃이 진행 중일 때만 로컬 런타임 타이머 시간 업데이트
                    if (isWorkoutRunning.value && appStartTimeMsState.longValue > 0L) {
                        // Example: with a start of 1,000,000 ms and a current time of 1,065,000
                        // ms, run time becomes 65,000 ms.
                        runTimeState.longValue = currentTimeMsState.longValue - appStartTimeMsState.longValue
                    }
                    
                    delay(1000)
                }
            }

            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // MainScreen receives plain values read from state, so any state write
                    // recomposes it with fresh values. Its callbacks write back into the same
                    // state.
                    MainScreen(
                        runTime = runTimeState.longValue,
                        runDistance = runDistanceState.floatValue,
                        runDistancePerMin = runDistancePerMinState.floatValue,
                        runTime100m = runTime100mState.longValue,
                        runTime1000m = runTime1000mState.longValue,
                        startTime = appStartTimeMsState.longValue,
                        currentTime = currentTimeMsState.longValue,
                        config = runningConfigState.value,
                        calculatedSpm = calculatedSpmState.intValue,
                        isSoundEnabled = isSoundEnabledState.value,
                        showSummaryDetailDialog = showSummaryDetailDialogState.value,
                        selectedSummaryTitle = selectedSummaryTitleState.value,
                        selectedSummaryContent = selectedSummaryContentState.value,
                        showVersionDialog = showVersionDialogState.value,
                        versionInfoContent = versionInfoContentState.value,
                        onConfigChange = { newConfig ->
                            runningConfigState.value = newConfig
                            recalculateSpms(newConfig)
                            FileManager.saveConfig(this@MainActivity, newConfig)
                        },
                        onDismissDialog = { showSummaryDetailDialogState.value = false },
                        onShowDetail = { title, content ->
                            selectedSummaryTitleState.value = title
                            selectedSummaryContentState.value = content
                            showSummaryDetailDialogState.value = true
                        },
                        onDismissVersionDialog = { 
                            showVersionDialogState.value = false 
                        },
                        onShowVersion = {
                            versionInfoContentState.value = FileManager.readVersionInfo(this@MainActivity)
                            showVersionDialogState.value = true
                        },
                        onSoundEnableChange = { newState ->
                            isSoundEnabledState.value = newState
                            updateServicePacemaker()
                        },
                        onStartWorkout = { startLocationService() },
                        onStopWorkout = { stopLocationServiceAndSave() },
                        onOpenMap = { openMapActivity() },
                        onCloseApp = { finishAffinity() }
                    )
                }
            }
        }
    }

    /**
     * Pace is in minutes per km, and 100000 is the number of centimetres in a km, so SPM is steps
     * per km divided by minutes per km. Example: a stride of 100 cm and a pace of 5:30 give 5.5
     * min, and 100000 / (100 × 5.5) = 181.8, which rounds to 182.
     */
    private fun recalculateSpms(config: RunningConfig) {
        val paceTotalMin = config.paceMin + config.paceSec / 60.0
        calculatedSpmState.intValue = if (paceTotalMin > 0.0 && config.strideCm > 0) {
            (100000.0 / (config.strideCm * paceTotalMin)).roundToInt()
        } else 0

        // Same formula with the interval pace. A pace of 0:00 or a stride of 0 gives 0.
        val intPaceTotalMin = config.intPaceMin + config.intPaceSec / 60.0
        intervalCalculatedSpmState.intValue = if (intPaceTotalMin > 0.0 && config.strideCm > 0) {
            (100000.0 / (config.strideCm * intPaceTotalMin)).roundToInt()
        } else 0

        // 워크아웃 진행 중이면 서비스에 페이스 메이커 변경사항 전달
        updateServicePacemaker()
    }

    /**
     * Does nothing unless a workout runs. It resends only the main SPM (0 with sound off) and the
     * skip count. Interval settings sent at start are not updated here.
     */
    private fun updateServicePacemaker() {
        if (isWorkoutRunning.value) {
            val intent = Intent(this, LocationTrackingService::class.java).apply {
                action = LocationTrackingService.ACTION_UPDATE_PACEMAKER
                putExtra(LocationTrackingService.EXTRA_SPM, if (isSoundEnabledState.value) calculatedSpmState.intValue else 0)
                putExtra(LocationTrackingService.EXTRA_SKIP_COUNT, runningConfigState.value.skipCount)
            }
            startService(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(locationUpdateReceiver)
    }

    private fun startLocationService() {
        // Returning early keeps repeated start taps from wiping the stats of a run in progress.
        if (isWorkoutRunning.value) return

        // Persists the config that the service is about to be started with.
        FileManager.saveConfig(this, runningConfigState.value)

        // 기록 초기화
        runTimeState.longValue = 0L
        runDistanceState.floatValue = 0f
        runDistancePerMinState.floatValue = 0f
        runTime100mState.longValue = -1L
        runTime1000mState.longValue = -1L
        currentLatState.doubleValue = 0.0
        currentLonState.doubleValue = 0.0
        currentPathList.clear()
        // Set after the reset so the loop measures run time from this moment.
        appStartTimeMsState.longValue = System.currentTimeMillis()

        val config = runningConfigState.value

        val intent = Intent(this, LocationTrackingService::class.java).apply {
            action = LocationTrackingService.ACTION_START_TRACKING
            putExtra(LocationTrackingService.EXTRA_SPM, if (isSoundEnabledState.value) calculatedSpmState.intValue else 0)
            putExtra(LocationTrackingService.EXTRA_SKIP_COUNT, config.skipCount)
            putExtra(LocationTrackingService.EXTRA_INTERVAL_START_KM, config.intStartKm)
            putExtra(LocationTrackingService.EXTRA_INTERVAL_SPM, if (isSoundEnabledState.value) intervalCalculatedSpmState.intValue else 0)
            putExtra(LocationTrackingService.EXTRA_INTERVAL_DUR_KM, config.intDurKm)
            putExtra(LocationTrackingService.EXTRA_INTERVAL_DUR_MIN, config.intDurMin)
            putExtra(LocationTrackingService.EXTRA_INTERVAL_REPEATS, config.intRepeat)
        }
        // The running flag is set only after the service start is requested. After that, pacemaker
        // updates begin to be sent.
        startForegroundService(intent)
        isWorkoutRunning.value = true
    }

    private fun stopLocationServiceAndSave() {
        // Stopping when no workout runs is ignored, so nothing is saved twice.
        if (!isWorkoutRunning.value) return

        // An empty path means no broadcast with a nonzero fix arrived. In that case nothing is
        // saved, but the service is still stopped below.
        if (currentPathList.isEmpty()) {
            Toast.makeText(this, "저장할 주행 기록이 없습니다.", Toast.LENGTH_SHORT).show()
        } else {
            // The start position is the first recorded path point, and the end position is the
            // last broadcast fix.
            val safeStartLat = currentPathList.firstOrNull()?.latitude ?: currentLatState.doubleValue
            val safeStartLon = currentPathList.firstOrNull()?.longitude ?: currentLonState.doubleValue

            // 주행 기록 파일 저장
            val config = runningConfigState.value
            // The path list is handed over as is. It is cleared only at the next workout start.
            FileManager.saveRunningRecord(
                this,
                runTimeState.longValue,
                runDistanceState.floatValue,
                runDistancePerMinState.floatValue,
                runTime100mState.longValue,
                runTime1000mState.longValue,
                appStartTimeMsState.longValue,
                safeStartLat,
                safeStartLon,
                currentLatState.doubleValue,
                currentLonState.doubleValue,
                currentPathList
            )

            // 주행 요약 기록 파일 저장 및 요약 팝업창 오픈
            val activeSummaryContent = FileManager.saveRunningSummary(
                this,
                runTimeState.longValue,
                runDistanceState.floatValue,
                appStartTimeMsState.longValue,
                safeStartLat,
                safeStartLon,
                currentLatState.doubleValue,
                currentLonState.doubleValue,
                calculatedSpmState.intValue,
                config.strideCm,
                config.paceMin,
                config.paceSec
            )

            // The summary popup opens only when FileManager returned text. The saved toast is
            // shown either way.
            if (activeSummaryContent.isNotEmpty()) {
                selectedSummaryTitleState.value = "방금 완료한 운동 요약"
                selectedSummaryContentState.value = activeSummaryContent
                showSummaryDetailDialogState.value = true
            }

            Toast.makeText(this, "운동 기록이 저장되었습니다.", Toast.LENGTH_SHORT).show()
        }

        // Runs in both branches, so the service stops even when nothing was saved.
        val intent = Intent(this, LocationTrackingService::class.java)
        stopService(intent)
        isWorkoutRunning.value = false
    }

    private fun openMapActivity() {
        // An exception from startActivity, such as the activity not being declared, is caught and
        // shown as a toast instead of crashing.
        try {
            val intent = Intent(this, MapActivity::class.java).apply {
                // Passes the last known position, which is 0.0 when no fix has arrived since the
                // last start.
                putExtra(MapActivity.EXTRA_FINAL_LAT, currentLatState.doubleValue)
                putExtra(MapActivity.EXTRA_FINAL_LON, currentLonState.doubleValue)
            }
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, "MapActivity 등록을 확인하세요.", Toast.LENGTH_SHORT).show()
        }
    }
}
