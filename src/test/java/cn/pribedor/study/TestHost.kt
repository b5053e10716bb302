package cn.pribedor.study

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cn.pribedor.study.stubs.AndroidKeyStoreStandIn
import cn.pribedor.study.stubs.StandInRelease
import cn.pribedor.study.stubs.StandInServer
import java.io.File
import java.security.cert.X509Certificate
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's part for tests and the start. The stand-in server starts on first use, once per
 * Robolectric sandbox (in practice once per JVM), on 127.0.0.1 at a free port; what it stores lasts
 * as long (a test that needs fresh accounts starts its own StandInServer). The AndroidKeyStore
 * stand-in is installed by [Setup] before Robolectric creates StudyApplication, in every test.
 * Call [setUp] in @Before (after the application exists) for WorkManager's test set-up and the
 * app's signer, and [checkArchive] on a downloaded update before the app checks it.
 */
object TestHost {
    val server by lazy { StandInServer() }
    val address get() = server.address
    val USER get() = server.accounts[0].username
    val PASSWORD get() = server.accounts[0].password
    val PARTNER get() = server.accounts[1].username
    val PARTNER_PASSWORD get() = server.accounts[1].password

    /**
     * WorkManager for tests (SynchronousExecutor, TestDriver available), and the installed app signed
     * by the stand-in release key, as the release line's builds are.
     */
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signing(server.library.release.certificate)
    }

    /**
     * The device's answer for a downloaded package, which Robolectric can't give with signers: the
     * framework's own parse for package and version, and the signer whose v2 signature holds.
     */
    fun checkArchive(file: File) {
        val packageManager = ApplicationProvider.getApplicationContext<Context>().packageManager
        @Suppress("DEPRECATION") val info = packageManager.getPackageArchiveInfo(file.path, 0) ?: return
        info.signingInfo = StandInRelease.signer(file.readBytes())?.let(::signing)
        shadowOf(packageManager).setPackageArchiveInfo(file.path, info)
    }

    private fun signing(certificate: X509Certificate) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate.encoded))) }

    /** Registered in META-INF/services: Robolectric runs it before it creates the application. */
    class Setup : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() = AndroidKeyStoreStandIn.install()
    }
}

/** Types the server address and the account into the login screen and waits for the workspace. */
fun AndroidComposeTestRule<*, MainActivity>.login(user: String = TestHost.USER, password: String = TestHost.PASSWORD, address: String = TestHost.address) {
    val graph = (activity.application as StudyApplication).graph
    waitUntil(20_000) { graph.ready.value }
    onNodeWithText("服务地址设置").performScrollTo().performClick()
    onNode(hasSetTextAction() and hasText("服务地址")).performTextReplacement(address)
    onNode(hasSetTextAction() and hasText("用户名")).performTextReplacement(user)
    onNode(hasSetTextAction() and hasText("密码")).performTextReplacement(password)
    onNodeWithText("登录并开始学习").performScrollTo().performClick()
    waitUntil(20_000) { graph.repository.value != null }
    waitUntil(20_000) { onAllNodes(isTab).fetchSemanticsNodes().size == 4 }
}

/** The bottom bar's tabs show icons only: the selectable items with the tab role, in their order. */
private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

/** Taps the workspace's tab at [index]: 0 overview, 1 learning, 2 review, 3 profile. */
fun AndroidComposeTestRule<*, MainActivity>.tab(index: Int) = onAllNodes(isTab)[index].performClick()
