package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.desktop.model.DesktopImportLogEntry
import java.text.SimpleDateFormat
import java.util.Date

/**
 * One activity log row: name and status badge, then size, category and date, then the note
 * (a failure's message, or LAN_SYNC / SYNC_CONFLICT / COPY_DUPLICATE) when there is one.
 */
@Composable
fun DesktopImportLogItem(entry: DesktopImportLogEntry, dateFormat: SimpleDateFormat) {
    val failed = entry.status != "SUCCESS"
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (failed) Icons.Default.ErrorOutline else Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (failed) Color(0xFFEF4444) else Color(0xFF10B981)
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = entry.fileName,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(Modifier.width(8.dp))
                Surface(shape = RoundedCornerShape(4.dp), color = if (failed) Color(0x33EF4444) else Color(0x3310B981)) {
                    Text(
                        text = entry.status,
                        color = if (failed) Color(0xFFEF4444) else Color(0xFF10B981),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            Text(
                text = listOf(formatSize(entry.sizeBytes), entry.category, dateFormat.format(Date(entry.timestampEpochMs))).joinToString(" • "),
                color = Color(0xFF94A3B8),
                fontSize = 12.sp
            )
            entry.errorMessage?.let { note ->
                Text(text = note, color = if (failed) Color(0xFFEF4444) else Color(0xFF64748B), fontSize = 11.sp)
            }
        }
    }
}
