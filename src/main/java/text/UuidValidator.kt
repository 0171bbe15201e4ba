package text

/**
 * Checks the UUID text form: 8-4-4-4-12 hexadecimal digits in either case.
 */
class UuidValidator {
    private val pattern = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    fun isValid(value: String): Boolean = pattern.matches(value)
}
