package tracking

/**
 * Enum representing different service names
 */
enum class ServiceName(private val key: String) {
    /**
     * The key is the exact, case-sensitive string used by both toString and fromKey.
     */
    IAM("iam"),
    NOTIFICATION("notification");

    /**
     * Checks if the current service name matches the given key
     *
     * @param name The service name to compare
     * @return true if the service names match, false otherwise
     */
    fun matches(name: String): Boolean = this.key == name

    /**
     * Returns the string representation of the service name
     *
     * @return The service name as a string
     */
    override fun toString(): String = key

    companion object {
        /**
         * Converts a string service name to its corresponding ServiceName enum
         *
         * @param value The string representation of the service name
         * @return The ServiceName enum, defaulting to NOTIFICATION if not found
         */
        fun fromKey(value: String?): ServiceName {
            // A null or unknown key also yields NOTIFICATION, so it cannot be told apart from
            // "notification".
            return entries
                .findLast { it.matches(value.orEmpty()) }
                ?: NOTIFICATION
        }
    }
}
