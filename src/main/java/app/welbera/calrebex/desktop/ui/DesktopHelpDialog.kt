package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.welbera.calrebex.desktop.i18n.AppLanguage
import app.welbera.calrebex.desktop.i18n.DesktopStrings

/** The topics down the left; the chosen one's text on the right. It opens on the first topic. */
@Composable
fun DesktopHelpDialog(currentLanguage: AppLanguage, onDismiss: () -> Unit) {
    val strings = DesktopStrings.get(currentLanguage)
    var topic by remember { mutableStateOf(HelpTopic.entries.first()) }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.width(720.dp).height(440.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                Text(strings.helpAndDocs, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.weight(1f)) {
                    Column(modifier = Modifier.width(250.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        HelpTopic.entries.forEach { entry ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (entry == topic) Color(0xFF0F172A) else Color.Transparent,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable { topic = entry }
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(entry.icon, contentDescription = null, tint = Color(0xFF38BDF8), modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(10.dp))
                                Text(entry.title, fontSize = 13.sp, color = if (entry == topic) Color.White else Color(0xFF94A3B8))
                            }
                        }
                    }
                    Spacer(Modifier.width(20.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(topic.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                        Spacer(Modifier.height(10.dp))
                        Text(helpText(topic), fontSize = 14.sp, lineHeight = 21.sp, color = Color(0xFF94A3B8))
                    }
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text(strings.close) }
            }
        }
    }
}

private fun helpText(topic: HelpTopic): String = when (topic) {
    HelpTopic.OVERVIEW -> "Every file is encrypted with AES-GCM under a key derived from your master passphrase. " +
        "The passphrase is never stored, so a forgotten passphrase cannot be recovered. File > Lock Vault (Ctrl+L) " +
        "seals the vault; File > Export Backup writes a .vseal file that Restore Backup reads back."
    HelpTopic.BROWSER -> "Browse by folder, tab or category and search by name. An item's menu opens, exports, " +
        "moves, copies, favourites or deletes it. File > Add File, dropping files on the window and Edit > Paste " +
        "Files to Vault all put new files into the folder you are in."
    HelpTopic.QUEUE -> "Edit > Activity Queue lists each import with its size, category and result, and the " +
        "journal of changes exchanged with paired devices."
    HelpTopic.SYNC -> "Devices on the same network find each other. Pair one by checking that both screens show " +
        "the same PIN; after that, changes travel over TLS to that device only, and the files stay encrypted."
    HelpTopic.SETTINGS -> "Choose the language, how long an idle vault waits before it seals itself, whether " +
        "deletions reach paired devices by default, and whether CalreBex starts with your session, minimized to the tray."
}
