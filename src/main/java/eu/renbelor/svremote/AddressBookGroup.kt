/*
 * Describes one address-book group with a name, a position number and an optional parent group.
 */
package eu.renbelor.svremote

/**
 * A null parentGroupId marks a group without a parent.
 */
data class AddressBookGroup(
    val id: String,
    val parentGroupId: String?,
    val name: String,
    val position: Int
)
