/*
 * JS entry for APK installation; it returns true once the installer starts, otherwise the native
 * call throws.
 */
package uts.sdk.modules.meloApkInstaller

fun startAndroidApkInstallByJs(absolutePath: String): Boolean {
	return startAndroidApkInstall(absolutePath)
}

val startAndroidApkInstall = { absolutePath: String ->
	MeloPackageInstallerNative.install(absolutePath)
}
