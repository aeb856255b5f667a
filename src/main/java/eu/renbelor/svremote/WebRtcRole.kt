/*
 * Selects which side creates the channel and offer, and which side answers.
 */
package eu.renbelor.svremote

enum class WebRtcRole { OFFERER, ANSWERER }
