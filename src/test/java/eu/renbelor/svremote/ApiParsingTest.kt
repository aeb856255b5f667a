/*
 * Checks the response parsers parseAddressBook, parseAcceptedSession and parseControlPlaneJson
 * with JSON built by small helpers. The group, device and book helpers build complete records with
 * defaults, so each case varies only the fields it is about. Both refused helpers return the
 * IllegalArgumentException message, so the exact wording of every rule is asserted.
 */
package eu.renbelor.svremote

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiParsingTest {
    private fun group(id: String, parent: String?, name: String = id, position: Int = 0) = JSONObject()
        .put("id", id).put("parent_group_id", parent ?: JSONObject.NULL).put("name", name).put("position", position)

    private fun device(id: String, group: String?, name: String = id, position: Int = 0) = JSONObject()
        .put("public_id", id).put("display_name", name).put("platform", "windows").put("last_seen_at", "now")
        .put("controllable", true).put("group_id", group ?: JSONObject.NULL).put("alias", JSONObject.NULL)
        .put("position", position).put("online", true)

    private fun book(groups: List<JSONObject>, devices: List<JSONObject> = emptyList()) = JSONObject()
        .put("groups", JSONArray(groups)).put("devices", JSONArray(devices)).put("generated_at", "now")

    private fun refused(value: JSONObject) = assertThrows(IllegalArgumentException::class.java) { parseAddressBook(value) }.message

    @Test
    fun addressBookIsOrderedAndItsTreeChecked() {
        val parsed = parseAddressBook(book(
            listOf(group("c", null, "B", 1), group("b", null, "B", 1), group("a", "b", "A", 2), group("z", null, "Z", 0)),
            listOf(device("d2", "a", "Same", 0), device("d1", null, "Same", 0), device("d0", null, "Last", 5))
        ))
        // Groups sort by position, then name, then id. z (position 0) comes first. b and c tie on
        // position 1 and name B, so id puts b before c. a has position 2 and comes last even
        // though its parent b sorts earlier.
        assertEquals(listOf("z", "b", "c", "a"), parsed.groups.map { it.id })
        // Devices follow the same order. d1 and d2 tie on position 0 and name Same, so id decides.
        // d0 has position 5 and is last even though its name Last sorts before Same.
        assertEquals(listOf("d1", "d2", "d0"), parsed.devices.map { it.publicId })
        assertEquals(null, parsed.devices.first().groupId)

        // Each broken book is refused as a whole, with one message per rule: duplicate group ids,
        // duplicate device ids, an unknown parent, an unknown group, and a cycle.
        assertEquals("address book contains duplicate group ids", refused(book(listOf(group("a", null), group("a", null)))))
        assertEquals("address book contains duplicate device ids", refused(book(emptyList(), listOf(device("d", null), device("d", null)))))
        assertEquals("address book group has an unknown parent", refused(book(listOf(group("a", "missing")))))
        assertEquals("address book device has an unknown group", refused(book(emptyList(), listOf(device("d", "missing")))))
        // a, c and b point to each other in a loop. The separate valid root group shows that a
        // healthy root elsewhere does not hide the cycle.
        assertEquals(
            "address book group hierarchy contains a cycle",
            refused(book(listOf(group("a", "c"), group("b", "a"), group("c", "b"), group("root", null))))
        )
    }

    @Test
    fun permissionListsMustBeKnownUniqueAndGrantedWithinRequested() {
        fun accepted(requested: List<String>?, granted: List<String>?) = JSONObject()
            .put("session_id", "s").put("ticket", "t").put("expires_in_seconds", 900)
            .put("turn", JSONObject().put("username", "u").put("credential", "c").put("realm", "r")
                .put("urls", JSONArray(listOf("stun:a"))).put("expires_at", "x"))
            .apply {
                // A null list leaves the key out entirely, which is how the cases for absent
                // fields are built.
                requested?.let { put("requested_permissions", JSONArray(it)) }
                granted?.let { put("granted_permissions", JSONArray(it)) }
            }
        val session = parseAcceptedSession(accepted(listOf("screen_view", "remote_input"), listOf("screen_view")))
        assertEquals(listOf("screen_view"), session.grantedPermissions)
        // The server sends 900 seconds, but the parsed lifetime is expected to be 600.
        assertEquals(600, session.expiresInSeconds)
        // With neither list present, the requested permissions default to screen_view alone.
        assertEquals(listOf("screen_view"), parseAcceptedSession(accepted(null, null)).requestedPermissions)

        fun refused(requested: List<String>?, granted: List<String>?) =
            assertThrows(IllegalArgumentException::class.java) { parseAcceptedSession(accepted(requested, granted)) }.message
        // Granted permissions must be a subset of requested ones. An empty list counts as not
        // unique. remote_input without screen_view, or screen_view with file_transfer, is an
        // unsupported set.
        assertEquals("server granted a permission that was not requested", refused(listOf("screen_view"), listOf("screen_view", "remote_input")))
        assertEquals("granted_permissions must contain unique permissions", refused(null, emptyList()))
        assertEquals("requested_permissions must contain unique permissions", refused(listOf("screen_view", "screen_view"), null))
        assertEquals("granted_permissions contains an unsupported permission set", refused(null, listOf("screen_view", "file_transfer")))
        assertEquals("requested_permissions contains an unsupported permission set", refused(listOf("remote_input"), null))
    }

    @Test
    fun controlPlaneErrorsKeepOnlyACleanShortDetail() {
        // A successful 204 with a blank body parses to an empty object.
        assertEquals(JSONObject().toString(), parseControlPlaneJson(true, 204, " ").toString())
        fun message(text: String) = assertThrows(IllegalStateException::class.java) { parseControlPlaneJson(false, 503, text) }.message
        // The error detail comes from the error field. It is trimmed, its control characters are
        // removed (a, bell, newline, b gives ab), and it is cut to 240 characters. A non-JSON or
        // blank detail leaves only the status code.
        assertEquals("Control plane returned 503: unknown device", message("""{"error":"  unknown device "}"""))
        assertEquals("Control plane returned 503", message("<html>busy</html>"))
        assertEquals("Control plane returned 503", message("""{"error":"  "}"""))
        assertEquals("Control plane returned 503: ab", message("{\"error\":\"a\\u0007\\nb\"}"))
        assertEquals("Control plane returned 503: " + "x".repeat(240), message("""{"error":"${"x".repeat(300)}"}"""))
    }
}
