package com.renravo.easyviddownloader.data.provider

import com.renravo.easyviddownloader.data.db.Provider

/** UI-facing labels and hints for a provider. */
data class ProviderInfo(
    val provider: Provider,
    val label: String,
    /** Null means no caveat. */
    val caveat: String? = null,
)
