/*
 * Bundles address-book groups and devices with a generation timestamp kept as a string.
 */
package eu.renbelor.svremote

/**
 * Groups and devices are two flat lists, and devices point to groups through groupId.
 */
data class AddressBook(
    val groups: List<AddressBookGroup>,
    val devices: List<AddressBookDevice>,
    val generatedAt: String
)
