package gatekeeper

/**
 * Represents a gatekeeper configuration with a name and boolean value.
 *
 * @property name The name of the gatekeeper
 * @property value The boolean value of the gatekeeper configuration
 */
data class GateKeeper(
    val name: String,
    val value: Boolean
)
