package com.example.myrunning

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Plays a short beep at the given steps per minute on a background coroutine.
 */
class PaceMakerService {

    private val scope = CoroutineScope(Dispatchers.Default)

    // 페이스 메이커 비트 작업을 추적할 Job
    private var pacemakerJob: Job? = null

    // 비프음 생성기
    private var toneGenerator: ToneGenerator? = null

    // 지정된 SPM (Steps Per Minute)으로 페이스 메이커를 시작합니다.
    // skipCount: 0이면 모든 걸음에 소리를 냄, 1이면 2걸음에 한 번, 숫자가 클수록 많이 건너뜀
    fun start(spm: Int, skipCount: Int = 0) {
        // A non-positive SPM returns without touching the beat already playing.
        if (spm <= 0) return

        // 비프음 생성기가 없으면 생성
        if (toneGenerator == null) {
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        }

        // 이전 박자를 재생하는 작업 취소
        pacemakerJob?.cancel()

        // 1분(60000ms) 기준 1회 비트 간격 (Delay) 계산
        // 예: 180 SPM일 경우, 60000 / 180 = 333ms마다 1회 비트
        val interval = (60000 / spm).toLong()

        // Reset on each start, so the first beat after a start or phase change always sounds.
        var beatCounter = 0

        // 비프음 작업 시작
        pacemakerJob = scope.launch {
            while (isActive) {
                // With skipCount 1, beats 0, 2 and 4 sound and the rest are silent.
                if (beatCounter % (skipCount + 1) == 0) {
                    // TONE_PROP_BEEP 비프음 재생
                    toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 50)
                }
                beatCounter++
                delay(interval)
            }
        }
    }

    // 페이스 메이커를 중단하고 자원을 해제
    fun stop() {
        // Waits for the beat job to end, so no tone is started on a released generator.
        runBlocking { pacemakerJob?.cancelAndJoin() }

        // The generator is released here, and the next start creates a new one.
        toneGenerator?.release()
        toneGenerator = null
    }

}
