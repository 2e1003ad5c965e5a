package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.desktop.DesktopBuildConfig

/** Name, version and copyright from DesktopBuildConfig, under the brand logo. */
@Composable
fun DesktopAboutDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E293B),
        text = {
            Column(
                modifier = Modifier.width(320.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                BrandVaultLogo(modifier = Modifier.size(64.dp))
                Text(DesktopBuildConfig.APP_NAME, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
                Text("Version ${DesktopBuildConfig.VERSION_NAME}", color = Color(0xFF94A3B8))
                Text("Zero-Knowledge Encrypted Vault", fontSize = 13.sp, color = Color(0xFF94A3B8))
                Text(DesktopBuildConfig.COPYRIGHT, fontSize = 12.sp, color = Color(0xFF64748B))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
