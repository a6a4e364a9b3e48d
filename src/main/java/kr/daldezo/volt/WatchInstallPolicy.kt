package kr.daldezo.volt

/** Input and reply rules of the watch installer. */
object WatchInstallPolicy {
    data class Endpoint(val host: String, val port: Int)

    /** The watch's wireless-debugging address: an IPv4 address and a port, as the watch shows it. */
    fun endpoint(address: String): Endpoint {
        val match = Regex("(\\d{1,3}(?:\\.\\d{1,3}){3}):(\\d{1,5})").matchEntire(address.trim())
        val host = match?.groupValues?.get(1)
        val port = match?.groupValues?.get(2)?.toInt() ?: 0
        require(host != null && host.split('.').all { it.toInt() <= 255 } && port in 1..65535) {
            "워치의 IP 주소와 포트를 192.168.0.10:37000 형식으로 입력하세요."
        }
        return Endpoint(host, port)
    }

    fun pairingCode(code: String) = require(code.matches(Regex("\\d{6}"))) { "워치에 표시된 6자리 페어링 코드를 입력하세요." }

    /** ro.build.characteristics is a comma-separated list; a watch lists "watch". */
    fun isWatch(characteristics: String) = characteristics.split(',').any { it.trim() == "watch" }

    fun installFailure(response: String): String {
        val reason = Regex("INSTALL_[A-Z_]+").find(response)?.value ?: "알 수 없는 이유"
        return "워치가 앱 설치를 거부했습니다 ($reason). 워치의 저장 공간과 이미 설치된 VOLT를 확인한 뒤 다시 시도하세요."
    }
}
