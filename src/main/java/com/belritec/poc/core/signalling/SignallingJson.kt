package com.belritec.poc.core.signalling

import kotlinx.serialization.json.Json

/** The wire format both ends use: each [SignallingMessage] as JSON, its serial name under "type". */
val signallingJson = Json {
    classDiscriminator = "type"
    ignoreUnknownKeys = true
}
