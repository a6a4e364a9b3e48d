/*
 * Keeps a bounded, file-backed queue of vehicle observations, each tagged with a 64-character
 * lowercase hex binding, stored one per line as tab-separated fields with the vehicle text
 * Base64-encoded. Every public method is synchronized and runs a full cycle: read and filter the
 * whole file, change the list in memory, then write it back through a temporary file that is moved
 * over the original. Lines that fail to decode are silently dropped on the next rewrite. The
 * binding function produces the hex strings that add and decode accept.
 */
package kr.daldezo.volt

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64

class VehicleObservationQueue(private val file: File) {
    data class Observation(val binding: String, val vin: String, val vehicle: String, val receivedAt: Long)

    @Synchronized fun add(binding: String, vin: String, vehicle: String, receivedAt: Long) {
        /**
         * Invalid input is ignored without an error; the vehicle limit is counted in UTF-8 bytes,
         * not characters.
         */
        if (!SHA256.matches(binding) || !WidgetCommand.validVin(vin) || vin.isEmpty() ||
            receivedAt <= 0L || vehicle.toByteArray(Charsets.UTF_8).size > MAX_VEHICLE_BYTES) return
        val values = read().toMutableList(); values += Observation(binding, vin, vehicle, receivedAt)
        // Drop the oldest entries until both the count and the encoded size fit
        while (values.size > MAX_OBSERVATIONS || encodedSize(values) > MAX_BYTES) values.removeAt(0)
        write(values)
    }

    @Synchronized fun first(binding: String): Observation? {
        val values = read()
        // Entries queued before the first one for this binding are discarded
        val filtered = values.dropWhile { it.binding != binding }
        if (filtered.size != values.size) write(filtered)
        return filtered.firstOrNull()
    }

    @Synchronized fun removeFirst(binding: String) {
        // Only the head is removed, and only when it belongs to this binding, which pairs with
        // first having already moved that binding's entry to the front.
        val values = read().toMutableList(); if (values.firstOrNull()?.binding == binding) { values.removeAt(0); write(values) }
    }

    @Synchronized fun clear() { if (file.exists()) file.writeText("") }

    private fun read(): List<Observation> = runCatching {
        // An oversized or missing file, or any read error, is treated as an empty queue.
        if (!file.isFile || file.length() > MAX_BYTES) return emptyList()
        file.bufferedReader().useLines { lines -> lines.mapNotNull { decode(it) }.take(MAX_OBSERVATIONS).toList() }
    }.getOrDefault(emptyList())

    private fun write(values: List<Observation>) {
        file.parentFile?.mkdirs()
        // The temporary file sits beside the target so the move stays on one file system and can
        // be atomic when supported.
        val temp = File(file.parentFile, "${file.name}.tmp")
        // A trailing newline follows the last entry only when there is at least one.
        temp.writeText(values.joinToString(separator = "\n", postfix = if (values.isEmpty()) "" else "\n", transform = ::encode))
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun encode(value: Observation): String {
        // Padding is omitted: 3 vehicle bytes encode to 4 characters, 1 byte to 2.
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(value.vehicle.toByteArray(Charsets.UTF_8))
        return listOf(value.binding, value.vin, value.receivedAt.toString(), encoded).joinToString("\t")
    }

    /**
     * Any failure, including a bad number or invalid Base64, yields null, so the line is skipped.
     */
    private fun decode(line: String): Observation? = runCatching {
        val fields = line.split('\t'); require(fields.size == 4 && SHA256.matches(fields[0]) && WidgetCommand.validVin(fields[1]) && fields[1].isNotEmpty())
        val receivedAt = fields[2].toLong(); require(receivedAt > 0L)
        val vehicle = String(Base64.getUrlDecoder().decode(fields[3]), Charsets.UTF_8)
        require(vehicle.toByteArray(Charsets.UTF_8).size <= MAX_VEHICLE_BYTES)
        Observation(fields[0], fields[1], vehicle, receivedAt)
    }.getOrNull()

    /**
     * Each entry counts its UTF-8 line length plus 1 for the newline, matching what write
     * produces.
     */
    private fun encodedSize(values: List<Observation>): Int = values.sumOf { encode(it).toByteArray(Charsets.UTF_8).size + 1 }

    companion object {
        const val MAX_OBSERVATIONS = 4000
        const val MAX_VEHICLE_BYTES = 120 * 1024
        const val MAX_BYTES = 8 * 1024 * 1024
        private val SHA256 = Regex("^[0-9a-f]{64}$")

        /**
         * The 32 digest bytes become 64 lowercase hex characters, so the result always passes the
         * SHA256 pattern; NUL separators keep different field splits from hashing the same.
         */
        fun binding(state: SecureSettings.State): String = MessageDigest.getInstance("SHA-256")
            .digest((state.baseUrl + '\u0000' + state.session + '\u0000' + state.selectedVin).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
