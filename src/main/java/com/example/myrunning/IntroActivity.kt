/*
 * Gates app start on fine location permission: the activity either forwards to MainActivity at
 * once or renders the stateless IntroScreen with callbacks that flip one observable dialog flag.
 * Pressing the button sets the flag. The dialog's confirm clears it and launches the
 * multi-permission request, whose callback re-checks fine location before forwarding. Dismissal
 * only clears the flag, so the user can try again. The launcher is created at construction, before
 * onCreate, as the activity result API requires.
 */
package com.example.myrunning

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * The launcher. With fine location already granted it goes straight to MainActivity; otherwise it
 * shows IntroScreen and asks for the permissions that the dialog explains.
 */
class IntroActivity : ComponentActivity() {

    // 권한 안내 대화상자 표시 상태 (IntroScreen은 상태를 갖지 않음)
    private val showDialogState = mutableStateOf(false)

    /**
     * The callback ignores the per-permission result map and re-reads the grant state, so only
     * fine location decides: granting just coarse location, or only notifications and storage,
     * ends in the toast and the screen stays up for another try.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (hasFineLocation(this)) {
            openMainActivity()
        } else {
            Toast.makeText(this, "위치 권한이 거부되어 앱을 시작할 수 없습니다.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContent so a user who already granted fine location never sees the
        // intro UI.
        if (hasFineLocation(this)) {
            openMainActivity()
            // Returning skips setContent on an activity that finish() has already ended.
            return
        }

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Reading showDialogState.value here subscribes this composition to the flag,
                    // so each callback that writes it recomposes the screen with the dialog shown
                    // or hidden.
                    IntroScreen(
                        onRequestPermissionsClick = { showDialogState.value = true },
                        showDialog = showDialogState.value,
                        onDismissDialog = { showDialogState.value = false },
                        onConfirmDialog = {
                            showDialogState.value = false
                            permissionLauncher.launch(requiredPermissions())
                        }
                    )
                }
            }
        }
    }

    // 대화상자에서 안내한 권한: 위치, Android 9 이하의 저장, Android 13 이상의 알림(기록 중 알림용)
    private fun requiredPermissions(): Array<String> {
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Storage is requested only up to API 28 and notifications only from API 33. The array
        // therefore holds 3 entries on API 28 (fine, coarse, storage), 2 on API 30 and 3 on API 33
        // (fine, coarse, notifications).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        return permissions.toTypedArray()
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the intro from the back stack, so Back from MainActivity does not
        // return to it.
        finish()
    }
}

// 정밀 위치 권한 보유 여부 (MapActivity도 사용)
fun hasFineLocation(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Holds no state: the caller owns showDialog and has to clear it in onDismissDialog, otherwise the
 * dialog is drawn again on every recomposition.
 */
@Composable
fun IntroScreen(
    onRequestPermissionsClick: () -> Unit,
    showDialog: Boolean,
    onDismissDialog: () -> Unit,
    onConfirmDialog: () -> Unit
) {
    // 권한 요청 설명 대화상자 (다이얼로그)
    if (showDialog) {
        // Back presses or taps outside reach onDismissRequest, which goes to the same callback as
        // the close button.
        AlertDialog(
            onDismissRequest = { onDismissDialog() },
            title = { Text(text = "권한 허용 안내") },
            text = {
                Column {
                    Text("1. GPS 및 백그라운드 위치: 위치 정보를 수집하여 러닝 거리 및 경로를 정확히 측정하기 위해 사용됩니다.")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("2. 저장 권한 (Android 9 이하): 러닝 기록을 사용자의 기기에 버전 호환성을 위해 파일로 저장하기 위해 사용됩니다.")
                }
            },
            confirmButton = {
                TextButton(onClick = { onConfirmDialog() }) {
                    Text("확인 및 계속하기")
                }
            },
            dismissButton = {
                TextButton(onClick = { onDismissDialog() }) {
                    Text("닫기")
                }
            }
        )
    }

    // The welcome content is composed whether or not the dialog is shown, and the dialog appears
    // above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "환영합니다!",
            style = MaterialTheme.typography.headlineLarge
        )

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "앱을 사용하기 위해 위치 권한과 파일 저장 권한이 필요합니다. 아래 버튼을 눌러 권한을 허용해 주세요.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )

        Spacer(modifier = Modifier.height(48.dp))

        Button(
            onClick = onRequestPermissionsClick,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("권한 허용하고 시작하기")
        }
    }
}
