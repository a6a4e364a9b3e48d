// Host stand-in: Robolectric cannot read the bundled, signed watch APK without two fixes, and its
// installed app is unsigned where a real build signs the phone and watch apps alike.
package stubs.host

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.incremental.IncrementalManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileDescriptor

/** The framework's APK verifier fails on JDK 17 (DirectByteBuffer access) unless the file counts as incremental. */
@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class IncrementalFileShadow {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor?) = true
    }
}

/** Robolectric's ShadowSigningInfo yields no signers for a parsed APK; this empty shadow keeps the real class. */
@Implements(SigningInfo::class)
class SigningInfoShadow

/** Gives the installed phone package the signer of the bundled watch APK. */
fun signAsBundledWatchApk(context: Context) {
    val apk = File(context.cacheDir, "signer.apk")
    context.assets.open("watch/volt-watch.apk").use { input -> apk.outputStream().use { input.copyTo(it) } }
    val archive = checkNotNull(context.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES))
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = archive.signingInfo
    apk.delete()
}
