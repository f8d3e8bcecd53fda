/*
 * Holds fixed composable lambdas that render FormatSheetContent in each sheet state with no-op
 * callbacks, plus a label for a Row-scoped slot.
 */
package com.renravo.easyviddownloader.ui.format

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renravo.easyviddownloader.ui.FormatSheetState

// Shared composable lambdas for the format sheet: previews of each sheet state and the close button label.
internal object FormatSheetLambdas {
  /**
   * Ready state uses sampleInfo, so this preview shows whatever that sample holds.
   */
  internal val readyPreview: @Composable () -> Unit = @Composable {
    FormatSheetContent(state = FormatSheetState.Ready(sampleInfo), onPick = { }, onDismiss = { })
  }
  internal val loadingPreview: @Composable () -> Unit = @Composable {
    FormatSheetContent(state = FormatSheetState.Loading(url = "https://x.com/x/1"), onPick = { }, onDismiss = { })
  }
  internal val failedPreview: @Composable () -> Unit = @Composable {
    FormatSheetContent(state = FormatSheetState.Failed(message = "This post needs a login."), onPick = { }, onDismiss = { })
  }
  /**
   * The RowScope receiver matches the content slot type of Material3 buttons, so this can be
   * passed there directly.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Close")
  }
}
