/*
 * Declares the three message kinds: success, error and information.
 */
package app.privetor.android

enum class MessageKind { SUCCESS, ERROR, INFORMATION }
