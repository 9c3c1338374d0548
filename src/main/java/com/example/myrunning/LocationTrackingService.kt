/*
 * Records a run as a foreground service: it takes fused-provider GPS fixes, adds up distance,
 * drives a beat metronome at a steps-per-minute rate, switches that rate for interval training,
 * speaks Korean voice cues, and broadcasts running totals to the app. onStartCommand resets all
 * run state, reads settings from intent extras, then takes a wake lock, goes foreground and
 * requests updates. Each fix then flows through the callback into processLocationUpdate, which
 * updates distance, interval phase, announcements and split times before broadcasting. An intent
 * with the pacemaker action changes only the base rate, and onDestroy undoes the setup.
 */
package com.example.myrunning

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale

class LocationTrackingService : Service(), TextToSpeech.OnInitListener {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback

    /**
     * Wall-clock millis at the start command; elapsed time and the first history point are
     * measured from it.
     */
    private var startTime: Long = 0L
    /**
     * Metres summed from consecutive fixes since the last start command.
     */
    private var totalDistance: Float = 0f
    /**
     * Null until the first fix, so that fix adds no distance and only becomes the reference for
     * the next one.
     */
    private var lastLocation: Location? = null
    private var lastLocationTime: Long = 0L // 마지막 위치 업데이트 시간 (ms)

    // 최근 구간 기록 시간 계산을 위한 누적 거리·시간 기록 리스트
    private val locationHistory = mutableListOf<LocationPoint>()

    private var tts: TextToSpeech? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var lastAnnouncedKm: Int = 0 // 마지막으로 음성으로 안내한 킬로미터 수

    private val paceMakerService = PaceMakerService()
    /**
     * A value of 0 or less means the metronome is stopped rather than started.
     */
    private var baseSpm: Int = 0
    /**
     * Passed to PaceMakerService, which sounds a beat only when its counter is a multiple of
     * skipCount + 1.
     */
    private var skipCount: Int = 0

    // 인터벌 설정 변수
    private var intervalStartKm: Float = 0f
    private var intervalSpm: Int = 0
    /**
     * An interval phase ends on whichever of this distance or intervalDurationMin is reached
     * first; a value of 0 disables that criterion.
     */
    private var intervalDurationKm: Float = 0f
    private var intervalDurationMin: Float = 0f
    /**
     * Number of interval phases to run before returning to state 0 for good.
     */
    private var maxRepeats: Int = 0

    // 인터벌 상태 변수
    private var intervalState: Int = 0 // 0: 일반, 1: 기본 구간, 2: 인터벌 구간
    /**
     * Counts completed interval phases, not rest phases.
     */
    private var currentRepeat: Int = 0
    private var isIntervalModeActive: Boolean = false
    /**
     * Distance and time at which the current phase began; phase progress is measured from these.
     */
    private var phaseStartDistance: Float = 0f
    private var phaseStartTime: Long = 0L

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        tts = TextToSpeech(this, this)

        // 위치 업데이트 콜백 정의
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // A result may batch several fixes; each is processed in order so distance and
                // history stay cumulative.
                for (location in locationResult.locations) {
                    processLocationUpdate(location)
                }
            }
        }
    }

    /**
     * On failure this only logs; announceMessage still calls speak on the same instance.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.KOREAN // 한국어 설정
        } else {
            Log.e(TAG, "TTS Initialization failed.")
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null // 바인딩이 필요하지 않음
    }

    // 트래킹 중단 시 자원 해제
    override fun onDestroy() {
        super.onDestroy()
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // Blocks until the beat coroutine has finished before the tone generator is released.
        paceMakerService.stop()
        tts?.stop()
        tts?.shutdown()
        releaseWakeLock()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This path returns early without resetting run state, so it can be sent to a service that
        // is already tracking.
        if (intent?.action == ACTION_UPDATE_PACEMAKER) {
            val newSpm = intent.getIntExtra(EXTRA_SPM, 0)
            val newSkipCount = intent.getIntExtra(EXTRA_SKIP_COUNT, 0)

            // 일반 구간이거나 현재 인터벌이 아닐 때만 업데이트
            if (intervalState == 1 || intervalState == 0) {
                baseSpm = newSpm
                skipCount = newSkipCount
                if (baseSpm > 0) {
                    paceMakerService.start(baseSpm, skipCount)
                } else {
                    paceMakerService.stop()
                }
            }
            return START_STICKY
        }

        // 1. 모든 서비스 내부 상태 및 구간 거리 기록 초기화
        lastLocation = null
        lastLocationTime = 0L
        startTime = System.currentTimeMillis()
        totalDistance = 0f
        lastAnnouncedKm = 0
        locationHistory.clear()
        // Seeds history at distance 0 so the split searches can reach back to the start of the
        // run.
        locationHistory.add(LocationPoint(0f, startTime))

        // 2. 개별 초기화
        baseSpm = intent?.getIntExtra(EXTRA_SPM, 0) ?: 0
        skipCount = intent?.getIntExtra(EXTRA_SKIP_COUNT, 0) ?: 0

        intervalStartKm = intent?.getFloatExtra(EXTRA_INTERVAL_START_KM, 0f) ?: 0f
        intervalSpm = intent?.getIntExtra(EXTRA_INTERVAL_SPM, 0) ?: 0
        intervalDurationKm = intent?.getFloatExtra(EXTRA_INTERVAL_DUR_KM, 0f) ?: 0f
        intervalDurationMin = intent?.getFloatExtra(EXTRA_INTERVAL_DUR_MIN, 0f) ?: 0f
        maxRepeats = intent?.getIntExtra(EXTRA_INTERVAL_REPEATS, 0) ?: 0

        // All three must be positive to enable intervals; the duration settings may both be 0, in
        // which case the interval phase never ends.
        if (maxRepeats > 0 && intervalSpm > 0 && intervalStartKm > 0f) {
            isIntervalModeActive = true
            intervalState = 1
            currentRepeat = 0
            phaseStartDistance = 0f
            phaseStartTime = startTime
        } else {
            isIntervalModeActive = false
            intervalState = 0
        }

        // acquireWakeLock does nothing if a lock is already stored, so repeated start commands
        // keep a single lock.
        acquireWakeLock() // WakeLock 확보
        startForegroundService() // 그 후 포그라운드 시작
        requestLocationUpdates()

        // start cancels any running beat job first, so this replaces rather than adds a rhythm.
        if (baseSpm > 0) paceMakerService.start(baseSpm, skipCount) else paceMakerService.stop()

        return START_STICKY
    }

    /**
     * Acquired without a timeout; it stays held until releaseWakeLock runs in onDestroy.
     */
    private fun acquireWakeLock() {
        if (wakeLock == null) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyRunning::LocationTrackingWakeLock")
            wakeLock?.acquire()
            Log.d(TAG, "WakeLock acquired to prevent CPU sleep")
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.d(TAG, "WakeLock released")
            }
        }
        wakeLock = null
    }

    /**
     * The channel must exist before the notification is posted; creating it again with the same id
     * on later starts is allowed.
     */
    private fun startForegroundService() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 알림 채널 생성
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Running Location Tracking",
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager.createNotificationChannel(channel)

        val notification: Notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("달리기 기록 중")
            .setContentText("위치 정보를 실시간으로 수집하고 있습니다.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation) // 기본 아이콘 사용
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * The lint check is suppressed, so location permission must already be granted before the
     * service is started.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, // 고정밀 GPS 사용
            LOCATION_UPDATE_INTERVAL
        )
            .setMinUpdateIntervalMillis(LOCATION_UPDATE_INTERVAL) // 최소 업데이트 간격
            .build()

        // Callbacks arrive on the main looper, so processLocationUpdate and the state it changes
        // run on the main thread.
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
    }

    private fun processLocationUpdate(location: Location) {
        // Timing uses the wall clock at receipt, not the fix's own timestamp.
        val currentTime = System.currentTimeMillis()
        val elapsedTime = currentTime - startTime // 총 경과 시간

        // 거리 계산
        lastLocation?.let { last ->
            val distance = last.distanceTo(location)
            totalDistance += distance
        }

        // One entry is added per fix for the whole run and never removed, so the split scans cover
        // every fix so far.
        locationHistory.add(LocationPoint(totalDistance, currentTime)) // 누적 거리와 현재 시간 짝 저장

        // 분당 이동 거리 계산 (평균)
        val distancePerMin = if (elapsedTime > 0) {
            (totalDistance / (elapsedTime / 60000f)) // meter/min
        } else {
            // Zero elapsed time yields 0 instead of dividing by zero; otherwise, for example, 1500
            // m after 600000 ms gives 1500 / 10 = 150 m/min.
            0f
        }

        // State 1 runs the base pace until intervalStartKm is covered, then state 2 runs
        // intervalSpm. After each interval the service either rests in state 1 again or, after
        // maxRepeats intervals, settles in state 0.
        if (isIntervalModeActive && intervalState != 0) {
            val distInPhase = totalDistance - phaseStartDistance
            val timeInPhaseMs = currentTime - phaseStartTime

            if (intervalState == 1) {
                // For example, intervalStartKm 0.5 needs 500 m in the phase; this same distance
                // also sets the length of each rest phase.
                if (distInPhase >= intervalStartKm * 1000f) {
                    intervalState = 2
                    phaseStartDistance = totalDistance
                    phaseStartTime = currentTime
                    if (intervalSpm > 0) paceMakerService.start(intervalSpm, skipCount)
                    announceMessage("인터벌 훈련 구간입니다. 지정된 페이스로 변경됩니다.")
                }
            } else if (intervalState == 2) {
                val reachedDist: Boolean = if (intervalDurationKm > 0f) distInPhase >= intervalDurationKm * 1000f else false
                val reachedTime: Boolean = if (intervalDurationMin > 0f) timeInPhaseMs >= intervalDurationMin * 60000f else false

                if (reachedDist || reachedTime) {
                    // With maxRepeats 3, the third finished interval moves to state 0 instead of
                    // another rest.
                    currentRepeat++
                    phaseStartDistance = totalDistance
                    phaseStartTime = currentTime

                    if (currentRepeat >= maxRepeats) {
                        intervalState = 0
                        if (baseSpm > 0) paceMakerService.start(baseSpm, skipCount)
                        announceMessage("인터벌 훈련이 종료되었습니다. 기본 페이스로 복귀합니다.")
                    } else {
                        intervalState = 1
                        if (baseSpm > 0) paceMakerService.start(baseSpm, skipCount)
                        announceMessage("휴식 구간입니다. 기본 페이스로 복귀합니다.")
                    }
                }
            }
        }

        // 음성 안내 로직 (1킬로미터마다)
        val currentKm = (totalDistance / 1000f).toInt()
        // Floors to whole kilometres, so 2350 m gives 2; a fix that jumps past several marks still
        // announces only once.
        if (currentKm > lastAnnouncedKm) {
            lastAnnouncedKm = currentKm
            announceMessage("${currentKm}킬로미터 경과했습니다.")
        }

        // 이전 100m 기록 시간 계산
        var time100m = -1L
        // Scans newest to oldest for the latest point at least 100 m back. For example, at 120 m
        // with points at 0 m (t0) and 60 m (t0+20s), it picks t0 and gives now - t0; it stays -1
        // until 100 m is covered.
        for (i in locationHistory.indices.reversed()) {
            if (totalDistance - locationHistory[i].distance >= 100f) {
                time100m = currentTime - locationHistory[i].timeMs
                break
            }
        }

        // 이전 1000m 기록 시간 계산
        var time1000m = -1L
        // Same search for the last 1000 m; it stays -1 until the first kilometre is covered.
        for (i in locationHistory.indices.reversed()) {
            if (totalDistance - locationHistory[i].distance >= 1000f) {
                time1000m = currentTime - locationHistory[i].timeMs
                break
            }
        }

        // Updated only after distance is added, so the next fix measures from this one.
        lastLocation = location
        lastLocationTime = currentTime

        // Broadcast intent로 데이터 전송 (위치가 담기므로 이 앱에만 보냄)
        val intent = Intent(ACTION_LOCATION_UPDATE).apply {
            // Restricts delivery to receivers in this app's package.
            setPackage(packageName)
            putExtra(EXTRA_DISTANCE, totalDistance)
            putExtra(EXTRA_TIME, elapsedTime)
            putExtra(EXTRA_DISTANCE_PER_MIN, distancePerMin)
            putExtra(EXTRA_TIME_100M, time100m)
            putExtra(EXTRA_TIME_1000M, time1000m)
            putExtra(EXTRA_LAT, location.latitude)
            putExtra(EXTRA_LON, location.longitude)
        }
        sendBroadcast(intent)
    }

    private fun announceMessage(message: String) {
        // QUEUE_FLUSH drops any speech still queued or playing, so when a phase change and a
        // kilometre mark fall on the same fix only the kilometre message is heard.
        tts?.speak(message, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    companion object {
        private const val TAG = "LocationTrackingService"
        private const val NOTIFICATION_CHANNEL_ID = "running_app_location_channel"
        private const val NOTIFICATION_ID = 1
        const val EXTRA_INTERVAL_START_KM = "extra_interval_start_km"
        const val EXTRA_INTERVAL_SPM = "extra_interval_spm"
        const val EXTRA_INTERVAL_DUR_KM = "extra_interval_dur_km"
        const val EXTRA_INTERVAL_DUR_MIN = "extra_interval_dur_min"
        const val EXTRA_INTERVAL_REPEATS = "extra_interval_repeats"
        /**
         * Used as both the requested and the minimum update interval.
         */
        private const val LOCATION_UPDATE_INTERVAL = 1000L // 1000ms = 1초
        const val ACTION_UPDATE_PACEMAKER = "com.example.myrunning.UPDATE_PACEMAKER"

        // 서비스 시작을 위한 Intent Extra 키
        const val EXTRA_SPM = "extra_spm"
        const val EXTRA_SKIP_COUNT = "extra_skip_count"
        /**
         * onStartCommand does not check for this action; any intent other than the pacemaker one
         * starts a fresh run.
         */
        const val ACTION_START_TRACKING = "com.example.myrunning.START_TRACKING"

        // 브로드캐스트 Intent Extra 키
        const val ACTION_LOCATION_UPDATE = "com.example.myrunning.LOCATION_UPDATE"
        const val EXTRA_DISTANCE = "extra_distance"
        const val EXTRA_TIME = "extra_time"
        const val EXTRA_DISTANCE_PER_MIN = "extra_distance_per_min"
        const val EXTRA_TIME_100M = "extra_time_100m"
        const val EXTRA_TIME_1000M = "extra_time_1000m"
        const val EXTRA_LAT = "extra_lat"
        const val EXTRA_LON = "extra_lon"
    }
}
