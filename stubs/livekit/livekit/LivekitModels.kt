// Stand-in for the LiveKit client SDK's protocol models (livekit.LivekitModels): only the
// encryption type that publications report.
package livekit

class LivekitModels private constructor() {
    class Encryption private constructor() {
        enum class Type { NONE, GCM, CUSTOM, UNRECOGNIZED }
    }
}
