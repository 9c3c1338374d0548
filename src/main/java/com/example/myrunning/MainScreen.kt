/*
 * Draws the main running screen from values the caller passes in and sends every action back out
 * through callbacks. Recorded time, distance, splits and SPM are only formatted here. The settings
 * are edited through ConfigField, where each field parses its own text and reports a changed copy
 * of the whole RunningConfig through onConfigChange. The profile and latest-record controls call
 * FileManager directly from their click handlers. Each dialog shows while its flag is true and
 * closes only through its dismiss callback, so the caller owns that state.
 */
package com.example.myrunning

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless like IntroScreen: every value comes from MainActivity and every change goes back
 * through a callback. Only the profile name being typed and the profile list live here.
 */
@Composable
fun MainScreen(
    runTime: Long,
    runDistance: Float,
    runDistancePerMin: Float,
    runTime100m: Long,
    runTime1000m: Long,
    startTime: Long,
    currentTime: Long,
    config: RunningConfig,
    calculatedSpm: Int,
    isSoundEnabled: Boolean,
    showSummaryDetailDialog: Boolean,
    selectedSummaryTitle: String,
    selectedSummaryContent: String,
    showVersionDialog: Boolean,
    versionInfoContent: String,
    onConfigChange: (RunningConfig) -> Unit,
    onDismissDialog: () -> Unit,
    onShowDetail: (String, String) -> Unit,
    onDismissVersionDialog: () -> Unit,
    onShowVersion: () -> Unit,
    onSoundEnableChange: (Boolean) -> Unit,
    onStartWorkout: () -> Unit,
    onStopWorkout: () -> Unit,
    onOpenMap: () -> Unit,
    onCloseApp: () -> Unit
) {
    // The same context serves the FileManager calls and the toast in the click handlers below.
    val context = LocalContext.current
    var profileName by remember { mutableStateOf("") }
    // The list is read from FileManager on first composition and reread after each save below;
    // nothing else updates it.
    var profileList by remember { mutableStateOf(FileManager.getProfileList(context)) }

    // 주행 요약 / 최근 기록 상세 대화상자
    if (showSummaryDetailDialog) {
        // Tapping outside and the close button both go through onDismissDialog, so the dialog
        // stays until the caller clears showSummaryDetailDialog.
        AlertDialog(
            onDismissRequest = { onDismissDialog() },
            title = { Text(text = selectedSummaryTitle) },
            text = { Text(text = selectedSummaryContent) },
            confirmButton = {
                TextButton(onClick = { onDismissDialog() }) {
                    Text("닫기")
                }
            }
        )
    }

    // 버전 정보 대화상자
    if (showVersionDialog) {
        // Same pattern as the detail dialog, driven by showVersionDialog and
        // onDismissVersionDialog.
        AlertDialog(
            onDismissRequest = { onDismissVersionDialog() },
            title = { Text(text = "버전 정보") },
            text = { Text(text = versionInfoContent) },
            confirmButton = {
                TextButton(onClick = { onDismissVersionDialog() }) {
                    Text("닫기")
                }
            }
        )
    }

    // The column scrolls because the readouts, settings, profile list and buttons together can be
    // taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 시각 및 주행 기록
        Text(text = "현재 시각: ${formatClock(currentTime)}", style = MaterialTheme.typography.titleMedium)
        // A startTime of zero or below shows a dash instead of a clock time.
        Text(text = "시작 시각: ${if (startTime > 0L) formatClock(startTime) else "-"}")
        Text(text = "경과 시간: ${formatElapsed(runTime)}", style = MaterialTheme.typography.headlineSmall)
        // runDistance is in metres and is shown in kilometres with two decimals, so 1500f becomes
        // "1.50 km"; the default locale decides the decimal separator.
        Text(text = "거리: ${String.format(Locale.getDefault(), "%.2f km", runDistance / 1000f)}")
        Text(text = "분당 거리: ${String.format(Locale.getDefault(), "%.1f m/min", runDistancePerMin)}")
        // Both splits go through formatSplit, which turns a negative time into a dash.
        Text(text = "최근 100m 기록: ${formatSplit(runTime100m)}")
        Text(text = "최근 1000m 기록: ${formatSplit(runTime1000m)}")
        // calculatedSpm comes from the caller; this screen only shows it and never derives it from
        // config.
        Text(text = "SPM: $calculatedSpm", style = MaterialTheme.typography.titleLarge)

        // 러닝 설정
        Text(text = "러닝 설정", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A valid entry sends a copy of config with only that one field changed. An entry that
            // fails to parse sends nothing, so the config keeps its last valid value.
            ConfigField("페이스 (분)", config.paceMin, Modifier.weight(1f)) { entry -> entry.toIntOrNull()?.let { onConfigChange(config.copy(paceMin = it)) } }
            ConfigField("페이스 (초)", config.paceSec, Modifier.weight(1f)) { entry -> entry.toIntOrNull()?.let { onConfigChange(config.copy(paceSec = it)) } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ConfigField("보폭 (cm)", config.strideCm, Modifier.weight(1f)) { entry -> entry.toIntOrNull()?.let { onConfigChange(config.copy(strideCm = it)) } }
            ConfigField("건너뛸 박자 수", config.skipCount, Modifier.weight(1f)) { entry -> entry.toIntOrNull()?.let { onConfigChange(config.copy(skipCount = it)) } }
        }
        Text(text = "인터벌 설정", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The distance and duration fields parse as Float to match their RunningConfig types,
            // and the rest parse as Int, so an Int field ignores an entry like "0.5".
            ConfigField("시작 거리 (km)", config.intStartKm, Modifier.weight(1f)) { entry -> entry.toFloatOrNull()?.let { onConfigChange(config.copy(intStartKm = it)) } }
            ConfigField("반복 횟수", config.intRepeat, Modifier.weight(1f)) { entry -> entry.toIntOrNull()?.let { onConfigChange(config.copy(intRepeat = it)) } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ConfigField("인터벌 페이스 (분)", config.intPaceMin, Modifier.weight(1f)) { entry -> entry.toIntOrNull()?.let { onConfigChange(config.copy(intPaceMin = it)) } }
            ConfigField("인터벌 페이스 (초)", config.intPaceSec, Modifier.weight(1f)) { entry -> entry.toIntOrNull()?.let { onConfigChange(config.copy(intPaceSec = it)) } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ConfigField("인터벌 거리 (km)", config.intDurKm, Modifier.weight(1f)) { entry -> entry.toFloatOrNull()?.let { onConfigChange(config.copy(intDurKm = it)) } }
            ConfigField("인터벌 시간 (분)", config.intDurMin, Modifier.weight(1f)) { entry -> entry.toFloatOrNull()?.let { onConfigChange(config.copy(intDurMin = it)) } }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "페이스 메이커 소리", modifier = Modifier.weight(1f))
            // The switch only shows isSoundEnabled and reports toggles to the caller; it keeps no
            // state of its own.
            Switch(checked = isSoundEnabled, onCheckedChange = onSoundEnableChange)
        }

        // 프로필 저장 / 불러오기
        Text(text = "프로필", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = profileName,
                onValueChange = { profileName = it },
                label = { Text("프로필 이름") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // The typed name and the current config go to FileManager as they are. The list is
            // then reread so a newly saved profile gets its load button at once.
            Button(onClick = {
                FileManager.saveProfile(context, profileName, config)
                profileList = FileManager.getProfileList(context)
            }) {
                Text("프로필 저장")
            }
        }
        // There is one load button per saved name. A load that returns null changes nothing;
        // otherwise the loaded config replaces the current one through onConfigChange.
        profileList.forEach { name ->
            TextButton(onClick = { FileManager.loadProfile(context, name)?.let(onConfigChange) }) {
                Text("불러오기: $name")
            }
        }

        // 운동 및 기록 버튼
        Spacer(modifier = Modifier.height(8.dp))
        // Start and stop only forward the click, and the caller decides what happens to the
        // workout.
        Button(onClick = onStartWorkout, modifier = Modifier.fillMaxWidth()) { Text("운동 시작") }
        Button(onClick = onStopWorkout, modifier = Modifier.fillMaxWidth()) { Text("운동 종료 및 저장") }
        OutlinedButton(onClick = onOpenMap, modifier = Modifier.fillMaxWidth()) { Text("지도 보기") }
        // The latest record is looked up when the button is clicked. If there is one, its file
        // name and full text go to onShowDetail as the dialog's title and body; otherwise a short
        // toast says there is no saved record.
        OutlinedButton(
            onClick = {
                val latest = FileManager.getLatestRecordFile()
                if (latest != null) onShowDetail(latest.name, latest.readText())
                else Toast.makeText(context, "저장된 주행 기록이 없습니다.", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("최근 기록 보기") }
        OutlinedButton(onClick = onShowVersion, modifier = Modifier.fillMaxWidth()) { Text("버전 정보") }
        OutlinedButton(onClick = onCloseApp, modifier = Modifier.fillMaxWidth()) { Text("앱 종료") }
    }
}

/**
 * A number field for one setting. onEntry parses the text and reports only an entry that is a
 * number, so an empty field or letters stay in the field and leave the config as it is.
 */
@Composable
private fun ConfigField(label: String, value: Number, modifier: Modifier, onEntry: (String) -> Unit) {
    // The text is seeded from value only on the first composition. Later changes to value reach
    // the field only through the effect below.
    var text by remember { mutableStateOf(value.toString()) }
    // 프로필을 불러오는 등 설정이 밖에서 바뀌면 입력란도 새 값을 보여 줍니다.
    LaunchedEffect(value) { if (text.toDoubleOrNull() != value.toString().toDouble()) text = value.toString() }
    // Every keystroke updates the shown text first and then passes the trimmed text to onEntry, so
    // " 80 " is parsed as 80.
    OutlinedTextField(
        value = text,
        onValueChange = { entry ->
            text = entry
            onEntry(entry.trim())
        },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier
    )
}

/**
 * Formats an epoch time in milliseconds as a 24-hour clock time in the device's default time zone,
 * for example "07:05:09".
 */
private fun formatClock(timeMs: Long): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timeMs))

/**
 * Splits elapsed milliseconds into hours, minutes and seconds and drops the sub-second remainder:
 * 3,725,000 ms is 3725 s, which gives "01:02:05". Hours are not wrapped at 24.
 */
private fun formatElapsed(timeMs: Long): String {
    val totalSec = timeMs / 1000
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", totalSec / 3600, (totalSec / 60) % 60, totalSec % 60)
}

// -1은 아직 해당 거리에 도달하지 않았다는 뜻입니다.
private fun formatSplit(timeMs: Long): String {
    if (timeMs < 0L) return "-"
    // Minutes are not capped at 59, so 95,000 ms gives "01:35" and 3,700,000 ms gives "61:40".
    val totalSec = timeMs / 1000
    return String.format(Locale.getDefault(), "%02d:%02d", totalSec / 60, totalSec % 60)
}
