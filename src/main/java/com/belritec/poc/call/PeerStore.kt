package com.belritec.poc.call

import android.content.Context

/**
 * The peer identities this phone has called or answered, kept in SharedPreferences, most recent
 * first and without repeats, so the call screen can offer them for picking.
 */
class PeerStore(context: Context) {

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The remembered identities, most recent first. */
    fun load(): List<String> =
        // One string rather than a string set, because a set does not keep the order.
        prefs.getString(KEY_PEERS, null)?.split(SEPARATOR)?.filter { it.isNotEmpty() } ?: emptyList()

    /** Moves [peer] to the front, adding it if new; returns the new list. */
    fun remember(peer: String): List<String> = save(listOf(peer) + load().filter { it != peer })

    /** Drops [peer]; returns the new list. */
    fun forget(peer: String): List<String> = save(load().filter { it != peer })

    private fun save(peers: List<String>): List<String> {
        prefs.edit().putString(KEY_PEERS, peers.joinToString(SEPARATOR)).apply()
        return peers
    }

    private companion object {
        const val FILE = "fab-calls-peers"
        const val KEY_PEERS = "peers"

        // An identity is a single line, so a newline cannot occur inside one.
        const val SEPARATOR = "\n"
    }
}
