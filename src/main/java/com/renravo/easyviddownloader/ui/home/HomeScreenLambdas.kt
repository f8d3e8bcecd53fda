/*
 * Holds Compose content lambdas as fields of one object: short text labels and icons for component
 * slots, plus preview lambdas that render LastDownloadCard, ProviderRow and
 * ClipboardSuggestionCard with sample data and empty callbacks. Because each lambda is a val on an
 * object, every reference reads the same instance instead of creating a new lambda at the call
 * site.
 */
package com.renravo.easyviddownloader.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.provider.ProviderInfo

internal object HomeScreenLambdas {
    /**
     * The RowScope receiver fits slots whose content is laid out in a row, such as Material3
     * button content, while the labels without it fit plain composable slots.
     */
    val useLabel: @Composable RowScope.() -> Unit = {
        Text("Use")
    }

    val dismissIcon: @Composable () -> Unit = {
        Icon(imageVector= Icons.Filled.Close, contentDescription =  "Dismiss")
    }

    val linkLabel: @Composable () -> Unit = {
        Text("Video link")
    }

    val linkPlaceholder: @Composable () -> Unit = {
        Text("https://x.com/...")
    }

    val pasteIcon: @Composable () -> Unit = {
        Icon(imageVector= Icons.Filled.ContentPaste, contentDescription =  "Paste")
    }

    val chooseQualityLabel: @Composable RowScope.() -> Unit = {
        Text("Choose quality")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val playLabel: @Composable RowScope.() -> Unit = {
        Text("Play")
    }

    val shareLabel: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    /**
     * The callbacks are empty, so taps in this preview do nothing.
     */
    val finishedCardPreview: @Composable () -> Unit = {
        LastDownloadCard(
            record= finishedRecord,
            onPlay = {  },
            onShare = {  },
            onTryAgain = {  },
        )
    }

    /**
     * Only errorMessage and status differ from finishedRecord, so this preview shows the failed
     * state with every other field the same as the finished one.
     */
    val failedCardPreview: @Composable () -> Unit = {
        val record: DownloadRecord = finishedRecord.copy(
            errorMessage = "No video found at that link.",
            status = DownloadStatus.FAILED,
        )
        LastDownloadCard(
            record= record,
            onPlay = {  },
            onShare = {  },
            onTryAgain = {  },
        )
    }

    /**
     * ProviderInfo is built inline, so the row has a label and caveat text to show.
     */
    val providerRowPreview: @Composable () -> Unit = {
        ProviderRow(
            info= ProviderInfo(
                provider = Provider.YOUTUBE,
                label = "YouTube",
                caveat = "YouTube is the hardest source. Bot checks and signature changes break it often.",
            ),
        )
    }

    val clipboardSuggestionPreview: @Composable () -> Unit = {
        ClipboardSuggestionCard(
            url = "https://x.com/someone/status/123",
            onUse = {  },
            onDismiss = {  },
        )
    }
}
