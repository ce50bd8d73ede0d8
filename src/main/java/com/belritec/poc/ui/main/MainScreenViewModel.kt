package com.belritec.poc.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belritec.poc.data.DataRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The ViewModel for the main screen.
 *
 * It exposes the immutable [uiState], a [StateFlow] derived from
 * [DataRepository.data] that starts in [MainScreenUiState.Loading] and
 * converts to [MainScreenUiState.Success] (or [MainScreenUiState.Error] on an
 * upstream failure).
 */
class MainScreenViewModel(
    dataRepository: DataRepository,
) : ViewModel() {

    /**
     * The explicit map type widens Success to MainScreenUiState so catch can emit Error into the
     * same flow; catch only sees failures from data and map, not from collectors.
     */
    val uiState: StateFlow<MainScreenUiState> = dataRepository.data
        .map<List<String>, MainScreenUiState> { data -> MainScreenUiState.Success(data) }
        .catch { throwable -> emit(MainScreenUiState.Error(throwable)) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(stopTimeoutMillis = UI_FLOW_STOP_TIMEOUT_MILLIS),
            initialValue = MainScreenUiState.Loading,
        )

    /**
     * Five seconds keeps the upstream alive across short gaps such as a configuration change, so
     * the screen does not restart in Loading.
     */
    private companion object {
        /** How long the upstream flow stays active after the last subscriber leaves. */
        const val UI_FLOW_STOP_TIMEOUT_MILLIS = 5_000L
    }
}
