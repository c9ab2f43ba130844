package com.elrovik.micontabilidad

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import java.security.Security
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStub

/**
 * The start (see README): MainActivity launched in Robolectric as its host, with the keystore
 * stand-in from stubs/ installed. Prints the texts of the first screen and writes a screenshot of
 * it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun install() { Security.addProvider(AndroidKeyStoreStub()) }

    @After
    fun remove() { Security.removeProvider("AndroidKeyStore") }

    @Test
    fun firstScreen() {
        compose.waitForIdle()
        compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE).lines()
            .filter { "Text = '[" in it }.forEach { println(it.substringAfter("Text = '[").removeSuffix("]'")) }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura de pantalla: target/start.png")
    }
}
