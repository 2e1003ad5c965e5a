/*
 * Draws one row of the sync journal. Whether the entry is a deletion picks the icon, its tint and
 * the status badge. A details line joins size, origin, sequence and applied time, and a box on the
 * right shows a shortened change id. Apart from the passed strings and date format, the only
 * outside input is vaultState, whose persistent device id is compared with the entry's origin
 * device id to choose the origin label.
 */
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
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.DeleteOutline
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

import app.welbera.calrebex.core.sync.store.JournalEntry
import app.welbera.calrebex.desktop.state.DesktopVaultState

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Renders one journal entry, with entry.deleted driving the icon, its tint, and the badge text and
 * colours.
 */
@Composable
fun JournalEntryItem(
    entry: JournalEntry,
    displaySize: String,
    vaultState: DesktopVaultState,
    dateFormat: SimpleDateFormat,
    displayName: String
) {
    // SpaceBetween plus a weighted left side keeps the change-id box against the right edge, while
    // the left side takes whatever width is left.
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left Side: Icon and Labels
        Row(
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The content description is null, so the icon is decoration only; the DELETED/INDEXED
            // badge next to the name carries the same state as text.
            Icon(
                imageVector = if (entry.deleted) Icons.Default.DeleteOutline else Icons.Default.CloudSync,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (entry.deleted) Color(0xFFF87171) else Color(0xFF38BDF8)
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets this column shrink inside the left row, and the name's one-line
            // ellipsis depends on that bounded width to cut long names.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One line with ellipsis, so long names are cut short instead of pushing the
                    // status badge out of the row.
                    Text(
                        text = displayName,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(Modifier.width(8.dp))
                    // The badge background and text colours test the same deleted flag as the
                    // icon, so icon, tint and badge always switch together.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = if (entry.deleted) Color(0x33EF4444) else Color(0x3322C55E)
                    ) {
                        // The fixed 8 sp bold label keeps the badge small beside the 14 sp name.
                        Text(
                            text = if (entry.deleted) "DELETED" else "INDEXED",
                            color = if (entry.deleted) Color(0xFFF44336) else Color(0xFF00BCD4),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                        )
                    }
                }

                Spacer(Modifier.height(3.dp))

                // Blank sizes become null through takeIf, and listOfNotNull drops them. For
                // example, "2 MB • Origin: This PC • Seq #5 • <date>" becomes three parts when the
                // size is blank.
                val detailsText = listOfNotNull(
                    displaySize.takeIf { it.isNotBlank() },
                    if (entry.originDeviceId == vaultState.persistentDeviceId) "Origin: This PC" else "Origin: Mesh Peer",
                    "Seq #${entry.originSequence}",
                    dateFormat.format(Date(entry.appliedAtEpochMs))
                ).joinToString(" • ")

                // There is no maxLines here, so a long details string wraps onto more lines
                // instead of being cut. The date comes from appliedAtEpochMs, formatted with the
                // caller's dateFormat.
                Text(
                    text = detailsText,
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp
                )
            }
        }

        // Right Side: Status Badge
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = Color(0xFF0F172A)
        ) {
            // take(12) shows shorter CIDs whole, but the "..." suffix is always appended.
            Text(
                text = "CID: ${entry.changeId.take(12)}...",
                color = Color(0xFF64B5F6),
                fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}
