/*
 * Holds one immutable snapshot of screen state: identity, address book and selection, status and
 * error text, pairing code, remote frame and monitor, and session and consent flags.
 */
package eu.renbelor.svremote

import android.graphics.Bitmap

/**
 * Every property has a default, so MainUiState() gives the starting state; all are val, so updates
 * go through copy.
 */
data class MainUiState(
  val deviceId: String? = null,
  val registrationName: String = "Android support device",
  val addressBook: AddressBook = AddressBook(emptyList(), emptyList(), ""),
  val selectedDeviceId: String? = null,
  val selectedGroupId: String? = null,
  val statusMessage: String = "Protected identity ready",
  val errorMessage: String? = null,
  val pairingCode: String? = null,
  val remoteBitmap: Bitmap? = null,
  val remoteMonitorIndex: Int = 0,
  val remoteMonitorCount: Int = 1,
  val activeSession: Boolean = false,
  val hasAcceptedLegal: Boolean = false,
  val requestRemoteInput: Boolean = false,
  val inputGranted: Boolean = false,
)
