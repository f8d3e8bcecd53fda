/*
 * Compose UI for the home tab. HomeContent is stateless apart from its scroll position: it lays
 * out the state it is given and passes every event up through its callbacks. It delegates to the
 * card and row composables below. Fixed labels and icons come from HomeScreenLambdas, so the same
 * instances are reused. finishedRecord is sample data for the card previews.
 */
package com.renravo.easyviddownloader.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.download.ActiveDownload
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.provider.ProviderInfo
import com.renravo.easyviddownloader.data.settings.FormatPreference
import com.renravo.easyviddownloader.ui.LinkUiState
import com.renravo.easyviddownloader.ui.theme.primaryActionColors

/**
 * Home tab: engine state while it is not ready, the link field with its provider, the clipboard
 * suggestion, the download buttons, running downloads, the queue count and the last result.
 */
@Composable
fun HomeContent(
    link: LinkUiState,
    engineState: EngineState,
    active: List<ActiveDownload>,
    lastFinished: DownloadRecord?,
    defaultFormat: FormatPreference,
    queuedCount: Int,
    onUrlChange: (String) -> Unit,
    onPaste: () -> Unit,
    onAcceptSuggestion: () -> Unit,
    onDismissSuggestion: () -> Unit,
    onDownloadBest: () -> Unit,
    onChooseQuality: () -> Unit,
    onCancelActive: (Long) -> Unit,
    onOpenFile: (DownloadRecord) -> Unit,
    onShareFile: (DownloadRecord) -> Unit,
    onRetry: (DownloadRecord) -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and scrolls with it.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Ready shows nothing and Failed shows its message in the error colour. The else branch
        // covers every other engine state with a neutral starting line.
        when (engineState) {
            is EngineState.Ready -> Unit
            is EngineState.Failed -> Text(
                "The download engine could not start: ${engineState.message}",
                color = MaterialTheme.colorScheme.error,
            )
            else -> Text("Starting the download engine...", style = MaterialTheme.typography.bodySmall)
        }
        // The suggestion card appears only while the caller supplies a non-null clipboard link.
        link.clipboardSuggestion?.let { ClipboardSuggestionCard(it, onAcceptSuggestion, onDismissSuggestion) }
        // The field is controlled: it shows link.url, and each keystroke goes to onUrlChange, so
        // the text changes only once the caller updates link.
        OutlinedTextField(
            value = link.url,
            onValueChange = onUrlChange,
            modifier = Modifier.fillMaxWidth(),
            label = HomeScreenLambdas.linkLabel,
            placeholder = HomeScreenLambdas.linkPlaceholder,
            trailingIcon = { IconButton(onClick = onPaste, content = HomeScreenLambdas.pasteIcon) },
            singleLine = true,
        )
        // The provider row is omitted when no provider was detected for the current text.
        link.provider?.let { ProviderRow(it) }
        // Only emptiness or whitespace is checked here; any other text enables both buttons and
        // leaves validation to the callbacks.
        val hasLink = link.url.isNotBlank()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onDownloadBest, enabled = hasLink, colors = primaryActionColors()) { Text("Download") }
            OutlinedButton(onClick = onChooseQuality, enabled = hasLink, content = HomeScreenLambdas.chooseQualityLabel)
        }
        // The when is an expression with no else branch, so a new FormatPreference value must get
        // its line here before this compiles.
        Text(
            when (defaultFormat) {
                FormatPreference.BEST_MP4 -> "Download saves the best MP4."
                FormatPreference.BEST_ANY -> "Download saves the best quality in any format."
                FormatPreference.ASK -> "Download asks for a quality first."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        // Each cancel lambda captures its own card's download and passes that download's recordId,
        // not its position in the list.
        active.forEach { ActiveDownloadCard(it, onCancel = { onCancelActive(it.recordId) }) }
        // A count of zero hides the line entirely rather than showing "0 in the queue".
        if (queuedCount > 0) Text("$queuedCount in the queue", style = MaterialTheme.typography.bodyMedium)
        // Nothing is drawn after the list until a finished record exists.
        lastFinished?.let { record ->
            LastDownloadCard(
                record = record,
                onPlay = { onOpenFile(record) },
                onShare = { onShareFile(record) },
                onTryAgain = { onRetry(record) },
            )
        }
    }
}

@Composable
private fun ActiveDownloadCard(download: ActiveDownload, onCancel: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(download.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // percent is read as 0 to 100 and scaled to a fraction, so 42 becomes 0.42. The lambda
            // form lets the indicator read the value when it draws.
            LinearProgressIndicator(progress = { download.percent / 100f }, modifier = Modifier.fillMaxWidth())
            // A blank status line is skipped, so no empty text row takes space.
            if (download.line.isNotBlank()) {
                Text(download.line, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            TextButton(onClick = onCancel, content = HomeScreenLambdas.cancelLabel)
        }
    }
}

/** The newest finished record: Play and Share when it completed, Try again otherwise. */
@Composable
fun LastDownloadCard(record: DownloadRecord, onPlay: () -> Unit, onShare: () -> Unit, onTryAgain: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A record without a title shows its url instead.
            Text(record.title ?: record.url, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Only COMPLETED gets Play and Share. Every other status, including one that is not
            // terminal, takes the error branch with Try again.
            if (record.status == DownloadStatus.COMPLETED) {
                Text("Saved", style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = onPlay, content = HomeScreenLambdas.playLabel)
                    TextButton(onClick = onShare, content = HomeScreenLambdas.shareLabel)
                }
            } else {
                // Falls back to the lowercased status name, so a CANCELLED record with no message
                // shows "cancelled".
                Text(
                    record.errorMessage ?: record.status.name.lowercase(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
                TextButton(onClick = onTryAgain, content = HomeScreenLambdas.tryAgainLabel)
            }
        }
    }
}

/** The detected provider's label and its caveat. */
@Composable
fun ProviderRow(info: ProviderInfo) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(info.label, style = MaterialTheme.typography.titleSmall)
        // The caveat line appears only when the provider has one.
        info.caveat?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Offers a link found on the clipboard. */
@Composable
fun ClipboardSuggestionCard(url: String, onUse: () -> Unit, onDismiss: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text whatever width the Use and Dismiss buttons leave, so a
            // long link is ellipsized instead of pushing them off the card.
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text("Link on your clipboard", style = MaterialTheme.typography.labelMedium)
                Text(url, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            TextButton(onClick = onUse, content = HomeScreenLambdas.useLabel)
            IconButton(onClick = onDismiss, content = HomeScreenLambdas.dismissIcon)
        }
    }
}

/** Sample record for the card previews. */
internal val finishedRecord = DownloadRecord(
    id = 1,
    url = "https://x.com/sample_user/status/1000000000000000001",
    title = "Sample Creator - a real X video",
    provider = Provider.X,
    status = DownloadStatus.COMPLETED,
    progress = 100,
    formatLabel = "720p",
    publishedUri = "content://media/external/downloads/37517",
    sizeBytes = 3_181_612,
    finishedAt = System.currentTimeMillis() - 90_000,
)
