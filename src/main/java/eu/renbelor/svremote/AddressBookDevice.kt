/*
 * Describes one address-book device by its ids and names, its group and position, and its online
 * and controllable flags.
 */
package eu.renbelor.svremote

/**
 * Only groupId and alias are nullable, and every other field must be set.
 */
data class AddressBookDevice(
    val publicId: String,
    val displayName: String,
    val platform: String,
    val lastSeenAt: String,
    val controllable: Boolean,
    val groupId: String?,
    val alias: String?,
    val position: Int,
    val online: Boolean
)
