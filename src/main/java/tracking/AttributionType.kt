package tracking

/**
 * Enum representing different types of attribution
 */
enum class AttributionType {
    /**
     * Constant names are the strings fromString accepts, ignoring case, so renaming a constant
     * changes which input it parses.
     */
    DIRECT,
    INDIRECT,
    UNATTRIBUTED,
    DISABLED;

    /**
     * Checks if the current attribution type is direct
     *
     * @return true if the attribution is direct, false otherwise
     */
    fun isDirect() = this == DIRECT

    /**
     * Checks if the current attribution type is indirect
     *
     * @return true if the attribution is indirect, false otherwise
     */
    fun isIndirect() = this == INDIRECT

    /**
     * Checks if the current attribution is either direct or indirect
     *
     * @return true if the attribution is either direct or indirect
     */
    fun isAttributed() = isDirect() || isIndirect()

    /**
     * Checks if the current attribution type is unattributed
     *
     * @return true if the attribution is unattributed, false otherwise
     */
    fun isUnattributed() = this == UNATTRIBUTED

    /**
     * Checks if the current attribution type is disabled
     *
     * @return true if the attribution is disabled, false otherwise
     */
    fun isDisabled() = this == DISABLED

    companion object {
        /**
         * Converts a string representation to its corresponding AttributionType
         *
         * @param value The string representation of the attribution type
         * @return The matching AttributionType, defaulting to UNATTRIBUTED
         */
        fun fromString(value: String?): AttributionType {
            // Null never equals a name, so null and unknown strings both give UNATTRIBUTED.
            // DISABLED must be spelled out to be returned.
            return entries.findLast { it.name.equals(value, ignoreCase = true) }
                ?: UNATTRIBUTED
        }
    }
}
