package com.belritec.poc.ui.main

/** What the main screen shows: still loading, the data, or why it could not be had. */
sealed interface MainScreenUiState {
    data object Loading : MainScreenUiState

    data class Success(val data: List<String>) : MainScreenUiState

    data class Error(val throwable: Throwable) : MainScreenUiState
}
