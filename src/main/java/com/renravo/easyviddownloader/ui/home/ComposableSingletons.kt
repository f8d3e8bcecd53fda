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

/**
 * Holds composable content that captures no state, so each block is built once and the same
 * instance is passed on every use.
 */
internal object ComposableSingletons {
    /**
     * RowScope receiver lets this be placed directly as button content.
     */
    val lambda1: @Composable() RowScope.() -> Unit = {
        Text("Use")
    }

    val lambda2: @Composable() () -> Unit = {
        Icon(imageVector= Icons.Filled.Close, contentDescription =  "Dismiss")
    }

    val lambda3: @Composable() () -> Unit = {
        Text("Video link")
    }

    /**
     * Sample link shown only as a placeholder inside the empty field.
     */
    val lambda4: @Composable() () -> Unit = {
        Text("https://x.com/...")
    }

    val lambda5: @Composable() () -> Unit = {
        Icon(imageVector= Icons.Filled.ContentPaste, contentDescription =  "Paste")
    }

    val lambda6: @Composable() RowScope.() -> Unit = {
        Text("Choose quality")
    }

    val lambda7: @Composable() RowScope.() -> Unit = {
        Text("Cancel")
    }

    val lambda8: @Composable() RowScope.() -> Unit = {
        Text("Play")
    }

    val lambda9: @Composable() RowScope.() -> Unit = {
        Text("Share")
    }

    val lambda10: @Composable() RowScope.() -> Unit = {
        Text("Try again")
    }

    /**
     * Callbacks do nothing, so the card renders without any action wired up.
     */
    val lambda11: @Composable() () -> Unit = {
        val record: DownloadRecord = finishedRecord
        LastDownloadCard(
            record= record,
            onPlay = {  },
            onShare = {  },
            onTryAgain = {  },
        )
    }

    /**
     * Copies the finished record but sets FAILED with an error message, so only the status and
     * message differ from the finished card.
     */
    val lambda12: @Composable() () -> Unit = {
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

    val lambda13: @Composable() () -> Unit = {
        ProviderRow(
            info= ProviderInfo(
                provider = Provider.YOUTUBE,
                label = "YouTube",
                caveat = "YouTube is the hardest source. Bot checks and signature changes break it often.",
            ),
        )
    }

    /**
     * Callbacks do nothing here, so the card renders without any action wired up.
     */
    val lambda14: @Composable() () -> Unit = {
        ClipboardSuggestionCard(
            url = "https://x.com/someone/status/123",
            onUse = {  },
            onDismiss = {  },
        )
    }
}
