package com.solvolix.app.data

import kotlinx.serialization.json.Json

/** The one Json of the app: server payloads may carry keys the data classes don't declare. */
val json = Json { ignoreUnknownKeys = true }
