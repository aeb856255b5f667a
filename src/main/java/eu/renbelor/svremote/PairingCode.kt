/*
 * Strips whitespace from pairing input and returns it only when exactly eight ASCII digits remain,
 * otherwise null.
 */
package eu.renbelor.svremote

const val PAIRING_CODE_HELP =
    "Enter the 8-digit one-time code shown on the target. A device ID such as ABC-123-456D is not a pairing code."

fun normalizePairingCode(input: String): String? {
    val normalized = input.filterNot(Char::isWhitespace)
    return normalized.takeIf { it.length == 8 && it.all { c -> c in '0'..'9' } }
}
