/*
 * Launches MainActivity under Robolectric with native graphics, then prints its view tree and
 * writes a screenshot to target/screen.png. The in-memory SMS and contacts providers and every
 * requested permission are set up before the activity is built, so its startup code finds them.
 * The action, the extras and the run time come from system properties. Views are dumped only after
 * the main looper has idled, so delayed work has already run.
 */
package com.fenlatec.rice.voice.text

import android.content.Intent
import android.graphics.Bitmap
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenlatec.rice.voice.text.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import phonestore.PhoneStore
import java.io.FileOutputStream
import java.time.Duration

/** The start, with Robolectric as the phone: see the README. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        for (authority in listOf("sms", "com.android.contacts")) Robolectric.setupContentProvider(PhoneStore::class.java, authority)
        val intent = Intent(Intent.ACTION_MAIN).setAction(System.getProperty("action") ?: Intent.ACTION_MAIN)
        // Extras come as comma-separated key=value pairs, all as strings: "a=1,b,c=x=y" gives
        // a="1", b="" and c="x=y".
        System.getProperty("extras")?.split(",")?.map { it.split("=", limit = 2) }?.forEach { intent.putExtra(it[0], it.getOrElse(1) { "" }) }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs the main-looper tasks due within the given seconds (3 by default) before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((System.getProperty("seconds") ?: "3").toLong()))
        val root = activity.window.decorView
        print(root, "")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun print(view: View, indent: String) {
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        // VISIBLE, INVISIBLE and GONE are 0, 4 and 8, so dividing by 4 indexes the array: GONE
        // gives 8/4=2, "gone".
        val shown = arrayOf("visible", "invisible", "gone")[view.visibility / 4]
        println("$indent${view.javaClass.simpleName} $name $shown ${(view as? TextView)?.text ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
