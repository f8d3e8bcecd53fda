package com.renravo.easyviddownloader.data.engine

/** Lifecycle state of the download engine. */
sealed interface EngineState {
    /** Not yet started. */
    data object Idle : EngineState

    /** Engine is being prepared. */
    data object Initializing : EngineState

    /** Engine ready. [version] is the engine version, when known. */
    data class Ready(val version: String?) : EngineState

    /** Initialization failed; [message] describes the failure. */
    data class Failed(val message: String) : EngineState
}
