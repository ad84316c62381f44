package gatekeeper

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe registry for managing the latest gatekeeper registrations per app ID.
 */
class GateKeeperRegistry {
    // Thread-safe storage for gatekeeper configurations
    private val store = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    /**
     * Retrieves a list of gatekeepers for the given app ID.
     *
     * @param appId The application identifier
     * @return The list of gatekeepers, or null if not found
     */
    fun getGateKeepers(appId: String): List<GateKeeper>? {
        // This returns a copy whose order is not the input order. It is null only for an app ID
        // that was never put; an empty put gives an empty list.
        return store[appId]?.values?.toList()
    }

    /**
     * Replaces the gatekeeper configurations for the given app ID.
     *
     * @param appId The application identifier
     * @param gateKeeperList The list of gatekeepers to be stored
     */
    fun putGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        // The new map is built completely and then swapped in, so readers see either the old set
        // or the new one. A duplicate name keeps the last entry.
        store[appId] = ConcurrentHashMap<String, GateKeeper>().apply {
            gateKeeperList.forEach { this[it.name] = it }
        }
    }
}
