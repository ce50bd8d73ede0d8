package com.belritec.poc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.belritec.poc.call.CallController
import com.belritec.poc.core.signalling.SignallingEndpoint
import com.belritec.poc.ui.call.CallScreen
import java.util.UUID

/**
 * The launcher: creates the one [CallController] (this phone's identity, its device label and the
 * saved signalling endpoint), starts it, asks for the permissions calls need, and shows the call
 * screen bound to its state.
 */
class MainActivity : ComponentActivity() {

    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Nothing to do here: the controller reads the grants when it next publishes.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = prefs(this)
        // Generated once, so the far phone can call this one under the same identity every time.
        val identity = prefs.getString(KEY_IDENTITY, null)
            ?: UUID.randomUUID().toString().take(8).also { prefs.edit().putString(KEY_IDENTITY, it).apply() }
        // A saved entry was parsed before it was saved; one that no longer parses falls back to the default.
        val endpoint = prefs.getString(KEY_ENDPOINT, null)
            ?.let { runCatching { SignallingEndpoint.parse(it) }.getOrNull() }
            ?: SignallingEndpoint()
        val controller = CallController(applicationContext, lifecycleScope, identity, "${Build.MANUFACTURER} ${Build.MODEL}", endpoint)
        controller.start()
        // Released while its scope is still alive, so the controller's disconnect can still run: this
        // observer, added after lifecycleScope's, hears ON_DESTROY before that scope is cancelled. Every
        // destroy releases it, a configuration change too, since the scope ends with this activity.
        lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) controller.release() })
        requestMissingPermissions()
        setContent { MaterialTheme { CallScreen(controller) } }
    }

    private fun requestMissingPermissions() {
        val wanted = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) permissions.launch(wanted.toTypedArray())
    }

    internal companion object {
        /** The app's own settings; the launcher presets them before a run. */
        const val PREFS = "belritec.app"
        const val KEY_IDENTITY = "identity"

        /** The endpoint "Save and reconnect" last saved, as typed. */
        const val KEY_ENDPOINT = "signalling_endpoint"

        fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
