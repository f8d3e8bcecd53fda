/*
 * Shows a modal bottom sheet that turns a FormatSheetState into one of three views: a loading
 * spinner, an error with a Close button, or the media's title, a summary line and a scrollable
 * list of tappable format rows. FormatSheet adds the modal wrapper and skips everything while the
 * state is Hidden. FormatSheetContent picks the view for the current state. Each row reports its
 * MediaFormat through onPick, while the Close button and a dismissed sheet both go to onDismiss.
 * The previews render the body alone with fixed sample data.
 */
package com.renravo.easyviddownloader.ui.format

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.renravo.easyviddownloader.data.engine.MediaFormat
import com.renravo.easyviddownloader.data.engine.MediaInfo
import com.renravo.easyviddownloader.ui.FormatSheetState
import com.renravo.easyviddownloader.ui.theme.EasyVidTheme

/**
 * Fixed sample media with three video formats and one audio-only format, used by the Ready preview
 * below.
 */
internal val sampleInfo = MediaInfo(
    url = "https://video.example/sampleuser/status/1000000000000000000",
    title = "sampleuser - a real X video with a fairly long title that wraps",
    uploader = "sampleuser",
    durationSeconds = 25,
    thumbnailUrl = null,
    formats = listOf(
        MediaFormat("h1080", "h1080+bestaudio/h1080", "1080p", "mp4  -  H.264  -  30fps  -  7.3 MB", 1080, 7_340_032, false),
        MediaFormat("h720", "h720+bestaudio/h720", "720p", "mp4  -  H.264  -  30fps  -  3.2 MB", 720, 3_181_612, false),
        MediaFormat("h480", "h480", "480p", "mp4  -  H.264  -  30fps  -  1.4 MB", 480, 1_400_000, false),
        MediaFormat("a128", "a128", "Audio only", "m4a  -  AAC  -  128 kbps  -  0.4 MB", 0, 400_000, true),
    ),
)

/**
 * Bottom sheet where the user picks a quality. Shows nothing while the state
 * is [FormatSheetState.Hidden]. It only reports which row was tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormatSheet(
    state: FormatSheetState,
    onPick: (MediaFormat) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning here leaves the ModalBottomSheet out of composition entirely, so Hidden is the
    // only way to have no sheet at all.
    if (state is FormatSheetState.Hidden) return

    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-height stop in between.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Hidden never reaches this call because of the early return above.
        FormatSheetContent(state = state, onPick = onPick, onDismiss = onDismiss)
    }
}

/**
 * The sheet body, without the [ModalBottomSheet] wrapper.
 */
@Composable
fun FormatSheetContent(
    state: FormatSheetState,
    onPick: (MediaFormat) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Ready branch emits its title, summary, divider and list as direct children, so the 12 dp
    // spacing separates each of them.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The Hidden branch draws nothing and only matters when FormatSheetContent is called
        // directly rather than through FormatSheet.
        when (state) {
            is FormatSheetState.Hidden -> Unit

            is FormatSheetState.Loading -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("Reading available qualities...", style = MaterialTheme.typography.bodyLarge)
                }
            }

            is FormatSheetState.Failed -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Could not read this link", style = MaterialTheme.typography.titleMedium)
                    // The failure message is shown exactly as the state carries it.
                    Text(state.message, style = MaterialTheme.typography.bodyMedium)
                    // Close calls the same onDismiss callback that the sheet uses when it is
                    // swiped away or dismissed.
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
            }

            is FormatSheetState.Ready -> {
                val info = state.info
                // The title is capped at two lines and ends with an ellipsis, so a long title
                // cannot push the list down.
                Text(info.title, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // With the sample data (uploader "sampleuser", 25 seconds, 4 formats), this builds
                // "sampleuser  -  0:25  -  4 formats". A duration of zero or less drops the middle
                // part.
                Text(
                    buildString {
                        append(info.uploader)
                        if (info.durationSeconds > 0) append("  -  ").append(formatDuration(info.durationSeconds))
                        append("  -  ").append(info.formats.size).append(" formats")
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                HorizontalDivider()
                // An empty format list shows an explanatory message in place of an empty
                // LazyColumn.
                if (info.formats.isEmpty()) {
                    Text(
                        "yt-dlp did not report any selectable formats. Best MP4 on the home screen will still try.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // Capping the height at 420 dp keeps long format lists scrolling inside the
                    // sheet instead of growing it.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 420.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Rows are keyed by formatId, so each formatId must be unique within the
                        // list. LazyColumn rejects duplicate keys at runtime.
                        items(info.formats, key = { it.formatId }) { format ->
                            FormatRow(format = format, onClick = { onPick(format) })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FormatRow(format: MediaFormat, onClick: () -> Unit) {
    // clickable is applied before padding, so the vertical padding is also part of the tap area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(format.label, style = MaterialTheme.typography.titleMedium)
        Text(
            format.detail,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Minutes are split into hours only once they reach 60. For example, 25 gives "0:25", and 3725
 * gives 62 minutes and 5 seconds, which becomes "1:02:05".
 */
private fun formatDuration(seconds: Int): String {
    val minutes = seconds / 60
    val secs = seconds % 60
    return if (minutes >= 60) "%d:%02d:%02d".format(minutes / 60, minutes % 60, secs) else "%d:%02d".format(minutes, secs)
}

/**
 * Each preview renders the body without the modal wrapper, in the light theme.
 */
@Preview(showBackground = true, name = "Format sheet - ready")
@Composable
private fun FormatReadyPreview() = EasyVidTheme(darkTheme = false) {
    FormatSheetContent(state = FormatSheetState.Ready(sampleInfo), onPick = {}, onDismiss = {})
}

@Preview(showBackground = true, name = "Format sheet - loading")
@Composable
private fun FormatLoadingPreview() = EasyVidTheme(darkTheme = false) {
    // The Loading branch does not display the link it carries.
    FormatSheetContent(state = FormatSheetState.Loading("https://x.com/x/1"), onPick = {}, onDismiss = {})
}

@Preview(showBackground = true, name = "Format sheet - failed")
@Composable
private fun FormatFailedPreview() = EasyVidTheme(darkTheme = false) {
    FormatSheetContent(
        state = FormatSheetState.Failed("No video could be found at that link"),
        onPick = {},
        onDismiss = {},
    )
}
