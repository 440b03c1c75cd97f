package hash

object HashUtils {
    /** FNV-1a over the strings, each ended by a zero byte. */
    fun hashOf(parts: Array<String>): UInt {
        var hash = 2166136261u
        for (part in parts) {
            for (byte in part.toByteArray() + 0) {
                hash = (hash xor byte.toUByte().toUInt()) * 16777619u
            }
        }
        return hash
    }
}
