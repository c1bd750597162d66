/*
 * Lists the two ringing tones, CONNECTING and RINGBACK.
 */
package app.privetor.android

internal enum class RingingTone { CONNECTING, RINGBACK }
