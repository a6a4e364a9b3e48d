// TEMPORARY placeholder, only so that main builds until stubs/adb (issue 11) lands.
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

class AdbStream : Closeable {
    fun openOutputStream(): OutputStream = throw UnsupportedOperationException()
    fun openInputStream(): InputStream = throw UnsupportedOperationException()
    override fun close() {}
}

class AdbConnection : Closeable {
    class Builder(host: String, port: Int) {
        fun setApi(api: Int) = this
        fun setPrivateKey(key: java.security.PrivateKey) = this
        fun setCertificate(certificate: java.security.cert.Certificate) = this
        fun setDeviceName(name: String) = this
        fun build(): AdbConnection = throw UnsupportedOperationException()
    }
    fun connect(timeout: Long, unit: TimeUnit, throwOnUnauthorised: Boolean) = false
    fun open(destination: String): AdbStream = throw UnsupportedOperationException()
    override fun close() {}
}

class PairingConnectionCtx(
    host: String, port: Int, code: ByteArray, privateKey: java.security.PrivateKey,
    certificate: java.security.cert.Certificate, deviceName: String,
) : Closeable {
    fun start() {}
    override fun close() {}
}
