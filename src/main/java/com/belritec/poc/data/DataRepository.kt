/*
 * Declares a read-only contract that supplies string lists as a Kotlin Flow for collectors to
 * observe.
 */
package com.belritec.poc.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val data: Flow<List<String>>
}
