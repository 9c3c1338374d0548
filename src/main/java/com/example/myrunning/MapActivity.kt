/*
 * Displays a saved running route on a Google Map. At launch it reads the record file list and
 * draws the first file as a blue polyline with start and end markers, fitting the camera to the
 * route. If there are no files, or the parse yields no points, it moves to the device's last known
 * location instead. All screen state is remembered Compose state created inside setContent and
 * passed by reference to the top-level helpers below, which write into it and so drive
 * recomposition. Two bottom-left buttons re-read the record or summary lists off the main thread
 * and open selection dialogs, and a top status box shows the latest load or fallback message.
 */
package com.example.myrunning

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MapActivity : ComponentActivity() {

    /**
     * Intent extra keys for the starting camera center; a caller puts both coordinates as doubles
     * under these keys.
     */
    companion object {
        const val EXTRA_FINAL_LAT = "extra_final_lat"
        const val EXTRA_FINAL_LON = "extra_final_lon"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When an extra is absent, getDoubleExtra returns the given default, so the camera starts
        // at these fixed coordinates at zoom 16 until a route or location moves it.
        val initialLat = intent.getDoubleExtra(EXTRA_FINAL_LAT, 37.5665)
        val initialLon = intent.getDoubleExtra(EXTRA_FINAL_LON, 126.978)
        val initialLocation = LatLng(initialLat, initialLon)

        setContent {
            val context = LocalContext.current

            // A snapshot state list, so the clear and addAll in loadRecordFile make the GoogleMap
            // content redraw; it holds the shown route in file order, with the first point treated
            // as the start and the last as the end.
            val pathList = remember { mutableStateListOf<LatLng>() }
            val loadStatusMsg = remember { mutableStateOf("기록을 불러오는 중입니다...") }

            val showFileListDialog = remember { mutableStateOf(false) }
            val recordFiles = remember { mutableStateOf<List<File>>(emptyList()) }

            // 요약 리포트 다이얼로그 상태
            val showSummaryListDialog = remember { mutableStateOf(false) }
            // Filled only when the summary button is pressed, not at launch.
            val summaryFiles = remember { mutableStateOf<List<File>>(emptyList()) }
            // Title and content are written together by SummaryRow just before the detail dialog
            // is opened, so the dialog never reads one without the other.
            val selectedSummaryTitle = remember { mutableStateOf("") }
            val selectedSummaryContent = remember { mutableStateOf("") }
            val showSummaryDetailDialog = remember { mutableStateOf(false) }

            // Starts false, so the first frame renders the map without the my-location layer; the
            // effect below sets the real value and the map properties are rebuilt on the next
            // recomposition.
            val hasLocationPermission = remember { mutableStateOf(false) }
            val cameraPositionState = rememberCameraPositionState {
                position = CameraPosition.fromLatLngZoom(initialLocation, 16f)
            }
            val coroutineScope = rememberCoroutineScope()
            // remember keeps a single client across recompositions instead of creating one per
            // frame.
            val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }

            LaunchedEffect(Unit) { checkLocationPermission(context, hasLocationPermission) }

            // Rebuilt on every recomposition from the permission flag, so the my-location layer
            // and button turn on only after the check has granted them.
            val mapProperties = MapProperties(isMyLocationEnabled = hasLocationPermission.value)
            val mapUiSettings = MapUiSettings(myLocationButtonEnabled = hasLocationPermission.value, zoomControlsEnabled = true)

            // The result replaces recordFiles.value, which is the key of the effect further down
            // that loads the first file.
            LaunchedEffect(Unit) { loadRecordFiles(recordFiles) }

            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // Pixel sizes of the box the map fills, captured here so loadRecordFile
                        // can fit the route before the map itself has been laid out.
                        val mapWidthPx = constraints.maxWidth
                        val mapHeightPx = constraints.maxHeight

                        // Reached when there is no route to show; every branch ends by setting a
                        // status message, and only the branch with a non-null last location moves
                        // the camera.
                        fun moveToCurrentLocationFallback() {
                            if (hasLocationPermission.value) {
                                try {
                                    // lastLocation can complete with null when the device has no
                                    // recent fix, which the else branch reports. The
                                    // SecurityException catch covers permission being revoked
                                    // between the flag check and this call.
                                    fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                                        if (location != null) {
                                            val currentLatLng = LatLng(location.latitude, location.longitude)
                                            // animate is a suspend call, so it is launched in the
                                            // composition scope rather than run inside the
                                            // listener.
                                            coroutineScope.launch { moveCameraToLatLng(cameraPositionState, currentLatLng) }
                                            loadStatusMsg.value = "경로 데이터가 없어 현재 위치를 표시합니다."
                                        } else loadStatusMsg.value = "데이터 및 현재 위치를 찾을 수 없습니다."
                                    }
                                } catch (e: SecurityException) { loadStatusMsg.value = "위치 권한이 없어 현재 위치를 확인할 수 없습니다." }
                            } else loadStatusMsg.value = "기록된 데이터가 없습니다. (위치 권한 필요)"
                        }

                        // Parses on the IO dispatcher, then resumes in the composition scope to
                        // update state and the camera.
                        fun loadRecordFile(file: File) {
                            coroutineScope.launch {
                                loadStatusMsg.value = "파일을 읽는 중..."
                                val parsedPath = withContext(Dispatchers.IO) { parseRecordFile(file) }
                                // The old route is cleared before the empty check, so a file that
                                // yields no points removes the previous route rather than leaving
                                // it drawn under a fallback message.
                                pathList.clear()
                                // return@launch skips the bounds fit, which would fail on an empty
                                // builder.
                                if (parsedPath.isEmpty()) { moveToCurrentLocationFallback(); return@launch }
                                pathList.addAll(parsedPath)
                                loadStatusMsg.value = "기록 불러오기 완료: ${file.name}"
                                try {
                                    val boundsBuilder = LatLngBounds.Builder()
                                    // Every point is included, so the bounds enclose the whole
                                    // route; for example, a route from (37.50, 127.00) to (37.52,
                                    // 127.03) yields a southwest corner of (37.50, 127.00) and a
                                    // northeast corner of (37.52, 127.03).
                                    parsedPath.forEach { boundsBuilder.include(it) }
                                    val bounds = boundsBuilder.build()
                                    // Passing the measured map size lets newLatLngBounds work
                                    // before the map has been laid out, which the padding-only
                                    // overload does not allow. The 150 is padding in pixels around
                                    // the route. If either size is zero, the padding-only overload
                                    // is tried, and any failure falls back to the first point at
                                    // zoom 16. A cancellation, as when the user moves the map
                                    // mid-animation, is passed on so the gesture is kept.
                                    if (mapWidthPx > 0 && mapHeightPx > 0) cameraPositionState.animate(CameraUpdateFactory.newLatLngBounds(bounds, mapWidthPx, mapHeightPx, 150))
                                    else cameraPositionState.animate(CameraUpdateFactory.newLatLngBounds(bounds, 150))
                                } catch (e: Exception) { if (e is CancellationException) throw e; cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(parsedPath.first(), 16f)) }
                            }
                        }

                        // On the first composition the list is still empty, so the fallback runs
                        // once before the files arrive. When the loaded list differs by equality
                        // from the previous one, the effect restarts and loads its first file;
                        // re-reading an identical list does not reload.
                        LaunchedEffect(recordFiles.value) {
                            if (recordFiles.value.isNotEmpty()) loadRecordFile(recordFiles.value.first())
                            else moveToCurrentLocationFallback()
                        }

                        // Each entry closes the dialog before starting the load, so the status box
                        // and map are visible while the file is read.
                        if (showFileListDialog.value) {
                            AlertDialog(
                                onDismissRequest = { showFileListDialog.value = false },
                                confirmButton = { TextButton(onClick = { showFileListDialog.value = false }) { Text("닫기") } },
                                title = { Text("기록 파일 선택") },
                                text = {
                                    if (recordFiles.value.isEmpty()) Text("저장된 기록 파일(MR)이 없습니다.")
                                    else LazyColumn(Modifier.fillMaxHeight(0.6f)) {
                                        items(recordFiles.value) { file ->
                                            TextButton(onClick = {
                                                showFileListDialog.value = false
                                                loadRecordFile(file)
                                            }) { Text(file.name) }
                                        }
                                    }
                                }
                            )
                        }

                        // 요약 리포트 목록 다이얼로그
                        if (showSummaryListDialog.value) {
                            // Opened by loadSummaryFiles after it has filled summaryFiles;
                            // selecting a row hands off to SummaryRow, which closes this dialog
                            // itself.
                            AlertDialog(
                                onDismissRequest = { showSummaryListDialog.value = false },
                                confirmButton = { TextButton(onClick = { showSummaryListDialog.value = false }) { Text("닫기") } },
                                title = { Text("요약 파일 선택") },
                                text = {
                                    if (summaryFiles.value.isEmpty()) Text("저장된 요약 파일(MS)이 없습니다.")
                                    else LazyColumn(Modifier.fillMaxHeight(0.6f)) {
                                        items(summaryFiles.value) { file ->
                                            SummaryRow(file, coroutineScope, selectedSummaryTitle, selectedSummaryContent, showSummaryListDialog, showSummaryDetailDialog)
                                        }
                                    }
                                }
                            )
                        }

                        // 요약 리포트 상세 내용 다이얼로그
                        if (showSummaryDetailDialog.value) {
                            // The title is shown at 14sp and bold, since summary file names can be
                            // long.
                            AlertDialog(
                                onDismissRequest = { showSummaryDetailDialog.value = false },
                                confirmButton = { TextButton(onClick = { showSummaryDetailDialog.value = false }) { Text("닫기") } },
                                title = { Text(selectedSummaryTitle.value, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
                                text = { Text(selectedSummaryContent.value, style = MaterialTheme.typography.bodyMedium) }
                            )
                        }

                        // The content lambda reads pathList, so it recomposes whenever the route
                        // is replaced or cleared.
                        GoogleMap(modifier = Modifier.fillMaxSize(), cameraPositionState = cameraPositionState, properties = mapProperties, uiSettings = mapUiSettings) {
                            if (pathList.isNotEmpty()) {
                                Polyline(points = pathList, color = Color.Blue, width = 12f)
                                // With a one-point route, both markers sit at the same position.
                                Marker(state = MarkerState(position = pathList.first()), title = "출발 지점")
                                Marker(state = MarkerState(position = pathList.last()), title = "도착 지점")
                            }
                        }

                        // Modifier order matters here: the first padding is the outer margin from
                        // the screen edge, the background is drawn inside it, and the second
                        // padding insets the text within the dark box.
                        Box(Modifier.align(Alignment.TopCenter).padding(16.dp).background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp)).padding(16.dp)) {
                            Text(text = loadStatusMsg.value, color = Color.White, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
                        }

                        // 왼쪽 하단 버튼 영역: 요약 보기 / 기록 불러오기
                        Column(
                            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // 요약 보기 버튼
                            ExtendedFloatingActionButton(
                                onClick = { coroutineScope.launch(Dispatchers.IO) { loadSummaryFiles(summaryFiles, showSummaryListDialog) } },
                                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                                contentColor = MaterialTheme.colorScheme.onTertiaryContainer
                            ) { Text("요약 보기") }

                            // 기록 불러오기 버튼
                            ExtendedFloatingActionButton(
                                onClick = { coroutineScope.launch(Dispatchers.IO) { loadRecordFilesDialog(recordFiles, showFileListDialog) } }
                            ) { Text("기록 불러오기") }
                        }
                    }
                }
            }
        }
    }
}

// 위치 권한(정밀 위치) 보유 여부를 상태에 반영합니다.
private fun checkLocationPermission(context: Context, hasLocationPermission: MutableState<Boolean>) {
    // Called once from a LaunchedEffect; nothing here re-checks if the permission changes while
    // the screen is open.
    hasLocationPermission.value = hasFineLocation(context)
}

/**
 * Uses the same zoom 16 as the initial camera position.
 */
private suspend fun moveCameraToLatLng(cameraPositionState: CameraPositionState, latLng: LatLng) {
    cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
}

// MR_ 기록 파일 목록을 IO 스레드에서 읽어 옵니다.
private suspend fun loadRecordFiles(recordFiles: MutableState<List<File>>) {
    // Lists files on the IO dispatcher, then assigns on the caller's context; the caller at launch
    // is the composition's effect scope.
    recordFiles.value = withContext(Dispatchers.IO) { FileManager.getAllRecordFiles() }
}

/**
 * Does no thread switching itself; the only caller wraps it in withContext(Dispatchers.IO).
 */
private fun parseRecordFile(file: File): List<LatLng> = FileManager.parsePathFromFile(file)

// 목록을 새로 읽은 뒤 기록 파일 선택 다이얼로그를 엽니다.
private suspend fun loadRecordFilesDialog(recordFiles: MutableState<List<File>>, showFileListDialog: MutableState<Boolean>) {
    // The list is assigned before the flag, so the dialog's first composition already shows the
    // fresh list.
    loadRecordFiles(recordFiles)
    showFileListDialog.value = true
}

// MS_ 요약 파일 목록을 읽은 뒤 요약 파일 선택 다이얼로그를 엽니다.
private fun loadSummaryFiles(summaryFiles: MutableState<List<File>>, showSummaryListDialog: MutableState<Boolean>) {
    // Has no withContext of its own, so the caller must choose the thread; the summary button runs
    // it on Dispatchers.IO.
    summaryFiles.value = FileManager.getAllSummaryFiles()
    showSummaryListDialog.value = true
}

// 요약 목록의 한 줄. 누르면 파일을 읽어 목록을 닫고 상세 다이얼로그를 엽니다.
@Composable
private fun SummaryRow(
    file: File,
    coroutineScope: CoroutineScope,
    selectedSummaryTitle: MutableState<String>,
    selectedSummaryContent: MutableState<String>,
    showSummaryListDialog: MutableState<Boolean>,
    showSummaryDetailDialog: MutableState<Boolean>
) {
    // Reads the file on IO, then sets content and title before flipping the flags. The list dialog
    // is closed before the detail dialog opens, so only one dialog shows at a time.
    TextButton(onClick = {
        coroutineScope.launch {
            selectedSummaryContent.value = withContext(Dispatchers.IO) { file.readText() }
            selectedSummaryTitle.value = file.name
            showSummaryListDialog.value = false
            showSummaryDetailDialog.value = true
        }
    }) { Text(file.name) }
}
