/*
 * Turns control-plane JSON replies into the address book and session models, and rejects malformed
 * payloads through require failures or exceptions from the strict getters. parseControlPlaneJson
 * turns a raw HTTP body into a JSONObject, or throws with the status code and a cleaned error
 * text. The other parsers take such an object and build typed results from it. Every permission
 * list goes through one private validator, which checks it against a fixed allowed set.
 */
package eu.renbelor.svremote

import org.json.JSONObject

/**
 * Only these names may appear in a permission list, and permissionList also requires screen_view
 * to be present.
 */
private val sessionPermissions = setOf("screen_view", "remote_input")

fun parseAddressBook(value: JSONObject): AddressBook {
    val groupArray = value.getJSONArray("groups")
    val deviceArray = value.getJSONArray("devices")
    val groups = (0 until groupArray.length())
        .map { index ->
            val item = groupArray.getJSONObject(index)
            AddressBookGroup(
                id = item.getString("id"),
                parentGroupId = item.optString("parent_group_id").takeIf(String::isNotEmpty)?.takeUnless { id -> id == "null" },
                name = item.getString("name"),
                position = item.getInt("position"),
            )
        }
        .sortedWith(compareBy(AddressBookGroup::position, AddressBookGroup::name, AddressBookGroup::id))
    val devices = (0 until deviceArray.length())
        .map { index ->
            val item = deviceArray.getJSONObject(index)
            AddressBookDevice(
                publicId = item.getString("public_id"),
                displayName = item.getString("display_name"),
                platform = item.getString("platform"),
                lastSeenAt = item.getString("last_seen_at"),
                controllable = item.getBoolean("controllable"),
                groupId = item.optString("group_id").takeIf(String::isNotEmpty)?.takeUnless { id -> id == "null" },
                alias = item.optString("alias").takeIf(String::isNotEmpty)?.takeUnless { alias -> alias == "null" },
                position = item.getInt("position"),
                online = item.getBoolean("online"),
            )
        }
        .sortedWith(compareBy(AddressBookDevice::position, AddressBookDevice::displayName, AddressBookDevice::publicId))

    val groupById = groups.associateBy(AddressBookGroup::id)
    // associateBy keeps one entry per id, so any duplicate makes the map smaller than the list.
    require(groupById.size == groups.size) { "address book contains duplicate group ids" }
    require(devices.map(AddressBookDevice::publicId).toSet().size == devices.size) {
        "address book contains duplicate device ids"
    }
    // Every parent is checked to exist before the cycle walk, which lets getValue in visit rely on
    // the id being present.
    groups.forEach { group ->
        require(group.parentGroupId == null || groupById.containsKey(group.parentGroupId)) {
            "address book group has an unknown parent"
        }
    }
    devices.forEach { device ->
        require(device.groupId == null || groupById.containsKey(device.groupId)) {
            "address book device has an unknown group"
        }
    }

    // Depth-first walk up the parent chain to reject cyclic group hierarchies.
    val visiting = mutableSetOf<String>()
    val visited = mutableSetOf<String>()
    // visiting holds the chain currently being walked, and visited holds groups already proven
    // acyclic. For example, if A's parent is B and B's parent is A, then visit(A) adds A, visit(B)
    // adds B, and the second add of A fails.
    fun visit(id: String) {
        if (id in visited) return
        require(visiting.add(id)) { "address book group hierarchy contains a cycle" }
        groupById.getValue(id).parentGroupId?.let(::visit)
        visiting.remove(id)
        visited.add(id)
    }
    groups.forEach { visit(it.id) }

    return AddressBook(groups, devices, value.getString("generated_at"))
}

fun parsePendingSessions(value: JSONObject): List<PendingSession> {
    val sessionArray = value.getJSONArray("sessions")
    return (0 until sessionArray.length()).map { index ->
        val item = sessionArray.getJSONObject(index)
        PendingSession(
            sessionId = item.getString("session_id"),
            controllerDeviceId = item.getString("controller_device_id"),
            controllerDisplayName = item.getString("controller_display_name"),
            requestedAt = item.getString("requested_at"),
            expiresAt = item.getString("expires_at"),
            requestedPermissions = item.permissionList("requested_permissions", listOf("screen_view")),
        )
    }
}

fun parseRequestedSession(value: JSONObject): RequestedSession = RequestedSession(
    sessionId = value.getString("session_id"),
    expiresInSeconds = value.optLong("expires_in_seconds", 120).coerceIn(1, 300),
)

fun parseAcceptedSession(value: JSONObject): AcceptedSession {
    val requested = value.permissionList("requested_permissions", listOf("screen_view"))
    val granted = value.permissionList("granted_permissions", listOf("screen_view"))
    // Both lists default to screen_view, so a reply that has neither key passes this subset check.
    require(requested.containsAll(granted)) { "server granted a permission that was not requested" }

    return AcceptedSession(
        sessionId = value.getString("session_id"),
        ticket = value.getString("ticket"),
        turn = TurnCredential.fromJson(value.getJSONObject("turn")),
        requestedPermissions = requested,
        grantedPermissions = granted,
        expiresInSeconds = value.getLong("expires_in_seconds").coerceIn(1, 600),
    )
}

private fun JSONObject.permissionList(name: String, fallback: List<String>): List<String> {
    // A present array is always validated, so an empty array fails here instead of falling back.
    val array = optJSONArray(name) ?: return fallback
    val permissions = (0 until array.length()).map { index -> array.getString(index) }
    require(permissions.isNotEmpty() && permissions.toSet().size == permissions.size) {
        "$name must contain unique permissions"
    }
    require(permissions.all(sessionPermissions::contains) && "screen_view" in permissions) {
        "$name contains an unsupported permission set"
    }
    return permissions
}

fun parseControlPlaneJson(successful: Boolean, statusCode: Int, text: String) = if (successful) {
    if (text.isBlank()) JSONObject() else JSONObject(text)
} else {
    // runCatching absorbs a body that is not JSON. In that case, or when the error text is blank,
    // the message is only "Control plane returned" followed by the code. Otherwise control
    // characters are stripped and the text is capped at 240 characters.
    val detail = runCatching { JSONObject(text).optString("error").trim() }
        .getOrNull()
        ?.takeIf(String::isNotEmpty)
        ?.filterNot(Char::isISOControl)
        ?.take(240)
    error("Control plane returned $statusCode${detail?.let { ": $it" }.orEmpty()}")
}
