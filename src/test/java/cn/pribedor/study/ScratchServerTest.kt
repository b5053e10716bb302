package cn.pribedor.study

import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScratchServerTest {
    @Test fun release() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val ctx = ApplicationProvider.getApplicationContext<StudyApplication>()
        TestHost.setUp()
        val release = TestHost.server.library.release
        val apk = File(ctx.filesDir, "r.apk").apply { writeBytes(release.apk) }
        File("/tmp/scratch-release.apk").writeBytes(release.apk)
        @Suppress("DEPRECATION") val incoming = ctx.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        @Suppress("DEPRECATION") val running = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        println("SCRATCH incoming=${incoming?.packageName} ${incoming?.longVersionCode} ${incoming?.signingInfo?.apkContentsSigners?.map { it.toCharsString().take(20) }}")
        println("SCRATCH running=${running.packageName} ${running.longVersionCode} ${running.signingInfo?.apkContentsSigners?.map { it.toCharsString().take(20) }}")
        println("SCRATCH mutable=${org.robolectric.Shadows.shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).signingInfo}")
        @Suppress("DEPRECATION") val plain = ctx.packageManager.getPackageArchiveInfo(apk.path, 0)
        println("SCRATCH plain=${plain?.packageName} ${plain?.longVersionCode}")
        println("SCRATCH latest=${TestHost.server.library.latest()}")
        println("SCRATCH catalog=${TestHost.server.library.catalog().toString().take(300)}")
    }
}
