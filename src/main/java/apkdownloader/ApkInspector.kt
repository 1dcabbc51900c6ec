package apkdownloader

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * A package as read from an APK file or from the installed app: its info (null when it could not
 * be read), the SHA-256 hex digests of its signing certificates, and how they were read.
 */
class PackageProof(
  val packageInfo: PackageInfo?,
  val signers: List<String>,
  val readMode: String
)

object ApkInspector {
  fun readArchive(packageManager: PackageManager, file: File): PackageProof = read {
    packageManager.getPackageArchiveInfo(file.absolutePath, it)
  }

  fun readInstalled(packageManager: PackageManager, packageName: String): PackageProof = read {
    packageManager.getPackageInfo(packageName, it)
  }

  fun signaturesMatch(installed: PackageProof, archive: PackageProof): Boolean =
    installed.signers.toSet() == archive.signers.toSet()

  // Signing certificates are asked for from Android P on, the older signatures before it.
  @Suppress("DEPRECATION")
  private fun read(load: (Int) -> PackageInfo?): PackageProof {
    val modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    val info = try {
      load(if (modern) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)
    } catch (e: Exception) {
      null
    } ?: return PackageProof(null, emptyList(), "unavailable")

    val signatures: Array<Signature>? = if (modern) info.signingInfo?.apkContentsSigners else info.signatures
    return PackageProof(
      packageInfo = info,
      signers = signatures.orEmpty().map { sha256Hex(it.toByteArray()) }.distinct(),
      readMode = if (modern) "signing_certificates" else "signatures"
    )
  }

  private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
