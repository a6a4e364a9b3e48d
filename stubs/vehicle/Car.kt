// Stand-in for the car (a Bluetooth LE device): over Robolectric's Bluetooth shadows it answers
// TeslaBleClient as the car would, speaking the car's side of TeslaBleProtocol and TeslaWire.
package stubs.vehicle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import kr.daldezo.volt.TeslaBleProtocol
import kr.daldezo.volt.TeslaWire
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** One car by VIN. Its values may change while it runs; keys are kept as lowercase hex. */
class Car(val vin: String) {
    @Volatile var gear = "P"
    @Volatile var speed = 0.0
    @Volatile var latitude = 37.5665
    @Volatile var longitude = 126.9780
    @Volatile var heading = 90
    @Volatile var battery = 80
    @Volatile var range = 250.0
    @Volatile var odometer = 12345.6
    /** App keys added by key pairing; a session for any other key gets status 1. */
    val whitelist: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The key of the last owner (camera) pairing request. */
    @Volatile var cameraKey: String? = null

    private val random = SecureRandom()
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val publicKey = TeslaBleProtocol.publicBytes(keys.public as ECPublicKey)
    private val epoch = ByteArray(16).also(random::nextBytes)
    private val startedAt = System.currentTimeMillis()
    private var counter = 0L
    private var replies = 0L

    /** Turns the adapter on and makes the car answer scans for it and connections to it. */
    fun install(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        // Each car its own address (from its advertised name), so several cars can be installed.
        val advertised = TeslaBleProtocol.advertisement(vin)
        val device = adapter.getRemoteDevice(advertised.substring(1, 9).chunked(2).joinToString(":", "02:00:").uppercase())
        // One advertising structure: length, type 0x09 (complete local name), the name.
        val name = advertised.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf((name.size + 1).toByte(), 0x09) + name)
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, 0L))
        shadowOf(device).setGattConnectionInterceptor(::connect)
    }

    private fun connect(gatt: BluetoothGatt) {
        val service = BluetoothGattService(uuid("0211"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(uuid("0212"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(uuid("0213"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        val frames = TeslaWire.Frames()
        // The shadow calls back by itself; this wrapper also sees each write, and answers only
        // after the app was told the write is done, as the car's reply would follow it.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val written = c.value
                app.onCharacteristicWrite(g, c, status)
                frames.feed(written).forEach { message ->
                    answer(message)?.let { app.onCharacteristicChanged(g, notify, TeslaWire.frame(it)) }
                }
            }
        })
        shadow.notifyConnection(gatt.device.address)
    }

    @Synchronized
    private fun answer(bytes: ByteArray): ByteArray? {
        val message = TeslaWire.parse(bytes)
        // Pairing requests come bare, not in an envelope: field 1 holds the whitelist operation.
        if (TeslaWire.field(message, 1) != null) {
            val permission = TeslaWire.child(TeslaWire.child(TeslaWire.child(TeslaWire.child(message, 1), 2), 16), 5)
            val key = hex(TeslaWire.data(TeslaWire.child(permission, 1), 1)!!)
            when (TeslaWire.integer(permission, 4)) {
                5L -> whitelist += key
                2L -> cameraKey = key
            }
            return null
        }
        // Replies swap the envelope's addresses and carry the request's uuid as field 50.
        val uuid = TeslaWire.data(message, 51)!!
        val head = TeslaWire.bytes(6, TeslaWire.bytes(2, TeslaWire.data(TeslaWire.child(message, 7), 2)!!)) +
            TeslaWire.bytes(7, TeslaWire.integer(1, 3)) + TeslaWire.bytes(50, uuid)
        TeslaWire.data(TeslaWire.child(message, 14), 1)?.let { appKey -> return head + session(appKey, uuid) }
        val signer = TeslaWire.child(message, 13)
        val shared = TeslaBleProtocol.sharedKey(keys, TeslaWire.data(TeslaWire.child(signer, 1), 1)!!)
        val signature = TeslaWire.child(signer, 5)
        val tag = TeslaWire.data(signature, 5)!!
        val expires = TeslaWire.field(signature, 4)!!.value
        val requestCounter = TeslaWire.integer(signature, 3)!!
        counter = maxOf(counter, requestCounter)
        val aad = TeslaBleProtocol.sha256(TeslaBleProtocol.requestMetadata(vin, epoch, expires, requestCounter))
        val plain = TeslaBleProtocol.aes(Cipher.DECRYPT_MODE, shared, TeslaWire.data(signature, 2)!!, aad, TeslaWire.data(message, 10)!! + tag)
        val category = TeslaWire.child(TeslaWire.child(TeslaWire.parse(plain), 2), 1).last().number
        // The reply is bound to the request by its tag (metadata 8) and counted by the car.
        replies++
        val metadata = TeslaBleProtocol.metadata(
            0 to byteArrayOf(9), 1 to byteArrayOf(3), 2 to vin.toByteArray(), 5 to TeslaBleProtocol.big32(replies),
            7 to TeslaBleProtocol.big32(expires), 8 to byteArrayOf(5) + tag, 9 to TeslaBleProtocol.big32(0),
        )
        val nonce = ByteArray(12).also(random::nextBytes)
        val sealed = TeslaBleProtocol.aes(Cipher.ENCRYPT_MODE, shared, nonce, TeslaBleProtocol.sha256(metadata), TeslaWire.bytes(2, vehicle(category)))
        val replySigner = TeslaWire.bytes(1, nonce) + TeslaWire.integer(2, replies) + TeslaWire.bytes(3, sealed.copyOfRange(sealed.size - 16, sealed.size))
        return head + TeslaWire.bytes(10, sealed.copyOf(sealed.size - 16)) + TeslaWire.bytes(13, TeslaWire.bytes(9, replySigner)) +
            TeslaWire.integer(52, expires)
    }

    /** Session info for the car's key, authenticated with the key shared with the app's key. */
    private fun session(appKey: ByteArray, uuid: ByteArray): ByteArray {
        val clock = (System.currentTimeMillis() - startedAt) / 1000
        val info = TeslaWire.integer(1, counter) + TeslaWire.bytes(2, publicKey) + TeslaWire.bytes(3, epoch) +
            fixed(4, 5, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(clock.toInt()).array()) +
            TeslaWire.integer(5, if (hex(appKey) in whitelist) 0 else 1)
        val sessionKey = TeslaBleProtocol.hmac(TeslaBleProtocol.sharedKey(keys, appKey), "session info".toByteArray())
        val metadata = TeslaBleProtocol.metadata(0 to byteArrayOf(6), 2 to vin.toByteArray(), 6 to uuid)
        return TeslaWire.bytes(13, TeslaWire.bytes(6, TeslaWire.bytes(1, TeslaBleProtocol.hmac(sessionKey, metadata + info)))) +
            TeslaWire.bytes(15, info)
    }

    /** Category 4 drive, 7 location, 2 charge, in the fields TeslaVehicleData reads. */
    private fun vehicle(category: Int): ByteArray = when (category) {
        4 -> TeslaWire.bytes(5, TeslaWire.bytes(1, TeslaWire.bytes("PRND".indexOf(gear) + 2, byteArrayOf())) +
            real(106, speed) + TeslaWire.integer(105, Math.round(odometer * 100)))
        7 -> TeslaWire.bytes(8, real(101, latitude) + real(102, longitude) + TeslaWire.integer(103, heading.toLong()))
        else -> TeslaWire.bytes(3, TeslaWire.integer(114, battery.toLong()) + real(111, range))
    }

    private fun real(number: Int, value: Double) =
        fixed(number, 1, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array())

    // TeslaWire writes only varint and length fields: its varint field ends in one 0 byte, whose
    // key gets the fixed wire type (1: 8 bytes, 5: 4 bytes) in its low bits.
    private fun fixed(number: Int, type: Int, value: ByteArray) =
        TeslaWire.integer(number, 0).let { it.copyOf(it.size - 1) }.also { it[0] = (it[0].toInt() or type).toByte() } + value

    private fun uuid(short: String) = UUID.fromString("0000$short-b2d1-43f0-9b88-960cebf8b91e")

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
