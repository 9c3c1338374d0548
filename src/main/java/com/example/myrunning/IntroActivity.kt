package com.example.myrunning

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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Stateless: the caller owns showDialog. Every button here only reports an event and never shows
 * or hides anything itself.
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
        // Back, tapping outside and the close button all go to onDismissDialog. Confirm does not
        // close the dialog, so the caller must clear showDialog in either callback or it stays up.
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

        // This click does not open the dialog. Whether it appears depends on how the caller
        // handles the click and showDialog.
        Button(
            onClick = onRequestPermissionsClick,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("권한 허용하고 시작하기")
        }
    }
}
