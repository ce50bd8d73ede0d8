/*
 * Checks that MainScreenViewModel's uiState moves from Loading to Success when the repository
 * emits a list, and to Error when the repository flow throws. Main is replaced by an
 * UnconfinedTestDispatcher, so collection starts at once, and setMain and resetMain bracket each
 * test. The test repository simply exposes whatever flow it is given.
 */
package com.belritec.poc.ui.main

import com.belritec.poc.data.DataRepository
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: coroutines' Main lookup loads android.os.Build, which must come from the sandbox.
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class MainScreenViewModelTest {
    @Before
    fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun resetMainDispatcher() = Dispatchers.resetMain()

    private fun repository(source: Flow<List<String>>) = object : DataRepository {
        override val data = source
    }

    @Test
    fun loadingThenSuccessThenErrorFromTheCallersRepository() = runTest(UnconfinedTestDispatcher()) {
        val updates = MutableSharedFlow<List<String>>()
        val viewModel = MainScreenViewModel(repository(updates))
        assertEquals(MainScreenUiState.Loading, viewModel.uiState.value)
        // Subscribes to uiState before anything is emitted; backgroundScope cancels the collector
        // when the test ends.
        backgroundScope.launch { viewModel.uiState.collect {} }
        // A MutableSharedFlow with no replay drops emissions that have no subscriber, so the
        // collector above must already be live.
        updates.emit(listOf("alice", "bob"))
        assertEquals(MainScreenUiState.Success(listOf("alice", "bob")), viewModel.uiState.value)

        // This flow throws on its first collection, and the IOException is read back from inside
        // the Error state.
        val failing = MainScreenViewModel(repository(flow { throw IOException("offline") }))
        backgroundScope.launch { failing.uiState.collect {} }
        val state = failing.uiState.value
        assertTrue(state is MainScreenUiState.Error && state.throwable is IOException)
    }
}
