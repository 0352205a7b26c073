/*
 * Exercises the launcher activity under Robolectric: the repeat buttons, the custom count dialog,
 * the new-line and fit options, clear, copy, share, the rate dialog and the back key. Each test
 * gets its own started activity from launch(). Repeats finish on a background thread, so the
 * helpers type text, tap a button and then poll the main looper until the result container turns
 * visible before reading the result. Side effects are checked through shadow dialogs, toasts, the
 * clipboard and the intents the activity starts.
 */
package text.repeater.x10000

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built in the constructor, and JUnit makes a new instance for each test, so every test starts
     * from a freshly set-up activity; activity is read from it once.
     */
    private val controller = launch()
    private val activity = controller.get()

    /**
     * Finds a view by id in this test's activity, or in another launched one passed as on.
     */
    private fun <T : View> view(id: Int, on: Activity = activity): T = on.findViewById(id)
    private fun string(id: Int) = activity.getString(id)
    /**
     * Runs every task queued on the main looper, including the result that a background repeat
     * posts back.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps [button] with [text] in the field and waits for the background repeat to hand back its result. */
    private fun repeat(button: Int, text: String = "hi"): String {
        view<EditText>(R.id.text).setText(text)
        view<View>(button).performClick()
        return awaitResult()
    }

    /**
     * Sleeps 5 ms and idles the main looper on each pass so posted updates apply, until the result
     * container is visible; the assertion fails the test once 10 seconds pass without a result.
     */
    private fun awaitResult(on: Activity = activity): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (view<View>(R.id.result_container, on).visibility != View.VISIBLE) {
            assertTrue("no result in time", System.currentTimeMillis() < deadline)
            Thread.sleep(5)
            idle()
        }
        return view<TextView>(R.id.result, on).text.toString()
    }

    /**
     * Builds the expected result: for example, times("hi", 3) gives "hi hi hi", and a "\n"
     * separator gives one unit per line.
     */
    private fun times(unit: String, n: Int, separator: String = " ") = List(n) { unit }.joinToString(separator)

    /**
     * Taps xCustom, types count into the dialog's field and confirms with the positive button; on
     * lets a separately launched activity be driven.
     */
    private fun customRepeat(count: String, on: Activity = activity): String {
        view<EditText>(R.id.text, on).setText("hi")
        view<View>(R.id.xCustom, on).performClick()
        // The dialog the tap opened is the latest one Robolectric recorded.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.alert_repeat).setText(count)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return awaitResult(on)
    }

    @Test
    fun startShowsTheMainScreen() {
        val text = view<EditText>(R.id.text)
        // The cursor is expected at the end of the field's text.
        assertEquals(text.length(), text.selectionEnd)
        for (id in listOf(R.id.clear, R.id.x100, R.id.x1000, R.id.xCustom, R.id.new_line_checkbox,
                R.id.optimize_checkbox, R.id.new_line_checkbox_label, R.id.optimize_checkbox_label)) {
            assertEquals(View.VISIBLE, view<View>(id).visibility)
        }
        assertEquals(View.GONE, view<View>(R.id.result_container).visibility)
        // The action bar container is found by its framework id, and its private mBackground field
        // is read by reflection to compare colours.
        val bar = activity.window.decorView.findViewById<View>(
                activity.resources.getIdentifier("action_bar_container", "id", "android"))
        assertEquals(activity.getColor(R.color.primary),
                ReflectionHelpers.getField<ColorDrawable>(bar, "mBackground").color)
        assertNotNull(shadowOf(activity).optionsMenu.findItem(R.id.menu_item))
        // After one launch the count stored in the activity's private preferences is 1.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("count", 0))
    }

    @Test
    fun x10RepeatsTheTrimmedTextTenTimes() {
        assertEquals(times("hi", 10), repeat(R.id.x10, "  hi "))
        assertTrue(view<View>(R.id.x10).isSelected)
        // A tap right after a larger repeat wins, even when the larger one finishes last: the larger
        // one is held at its size notice on System.err until the newer result is shown.
        val long = "a".repeat(1000)
        val err = System.err
        val shown = CountDownLatch(1)
        // Each println on this stream waits up to 10 seconds for the latch, which keeps the x1000
        // repeat held on its notice while x10 runs.
        System.setErr(object : PrintStream(err) {
            override fun println(x: String?) = shown.await(10, TimeUnit.SECONDS).let { super.println(x) }
        })
        try {
            view<EditText>(R.id.text).setText(long)
            view<View>(R.id.x1000).performClick()
            repeat(R.id.x10, long)
        } finally {
            shown.countDown()
            System.setErr(err)
        }
        // Executor threads get names starting with pool- by default; joining them makes sure the
        // held repeat has finished and posted before the main looper is idled.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") }.forEach { it.join(10_000) }
        idle()
        // The late x1000 result must not have replaced the x10 one.
        assertEquals(times(long, 10), view<TextView>(R.id.result).text.toString())
    }

    @Test
    fun onlyTheTappedRepeatButtonIsSelected() {
        repeat(R.id.x10)
        assertEquals(times("hi", 1000), repeat(R.id.x1000))
        // Only the button of the last tap stays selected.
        assertEquals(listOf(false, false, true, false),
                listOf(R.id.x10, R.id.x100, R.id.x1000, R.id.xCustom).map { view<View>(it).isSelected })
    }

    @Test
    fun emptyTextShakesAndShowsNoResult() {
        view<EditText>(R.id.text).setText("")
        view<View>(R.id.x100).performClick()
        // An empty field starts no repeat; the shake shows up as an animation set on the field's
        // container.
        assertNotNull(view<View>(R.id.edittext_container).animation)
        assertEquals(View.GONE, view<View>(R.id.result_container).visibility)
    }

    @Test
    fun customRepeatsTheCountGiven() {
        assertEquals(times("hi", 7), customRepeat("7"))
        assertTrue(view<View>(R.id.xCustom).isSelected)
        // The latest dialog is still the custom one, and its message is the dialog_question
        // string.
        assertEquals(string(R.string.dialog_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun customAboveTenThousandRepeatsAThousandTimes() {
        // A count of 10001 is over the limit, so the repeat falls back to 1000, the toast says
        // error_too_many and x1000 is the selected button.
        assertEquals(times("hi", 1000), customRepeat("10001"))
        assertEquals(string(R.string.error_too_many), ShadowToast.getTextOfLatestToast())
        assertTrue(view<View>(R.id.x1000).isSelected)
        assertFalse(view<View>(R.id.xCustom).isSelected)
    }

    @Test
    fun customTakesTenThousandWithinTheLimitOfEightGigabytes() {
        val app = RuntimeEnvironment.getApplication()
        // Total memory is set to 8 GiB (8L shl 30 bytes) before a second activity is launched.
        // That activity takes a count of 10000 in full, and no toast is shown.
        shadowOf(app.getSystemService(ActivityManager::class.java))
                .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 })
        assertEquals(times("hi", 10000), customRepeat("10000", launch().get()))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newLineOptionRedoesTheLastRepeatWithLineBreaks() {
        repeat(R.id.x10)
        // A tap on the label toggles the box and reruns the last repeat with line breaks; tapping
        // the box itself turns them off again.
        view<View>(R.id.new_line_checkbox_label).performClick()
        assertEquals(times("hi", 10, "\n"), awaitResult())
        view<View>(R.id.new_line_checkbox).performClick()
        assertEquals(times("hi", 10), awaitResult())
    }

    @Test
    fun fitOptionCutsTheResultTo4096Bytes() {
        repeat(R.id.x1000, "hello")
        view<View>(R.id.optimize_checkbox_label).performClick()
        // Each unit is "hello" plus a one-byte space, 6 bytes, so 4096 / 6 = 682 units fit.
        assertEquals(times("hello", 4096 / 6), awaitResult())
        assertEquals(string(R.string.alert_optimized), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutTheFitOptionTheResultIsCutToTheSystemLimit() {
        // Robolectric's memory reads 0, which keeps the limit at 16384 bytes; a unit is 20 bytes.
        assertEquals(times("nineteen characters", 16384 / 20), repeat(R.id.x1000, "nineteen characters"))
        // A cut made by the system limit rather than the fit option adds "  [system]" to the
        // toast.
        assertEquals(string(R.string.alert_optimized) + "  [system]", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearEmptiesTheTextAndTheResult() {
        repeat(R.id.x10)
        view<View>(R.id.clear).performClick()
        assertEquals("", view<EditText>(R.id.text).text.toString())
        // Both the input field and the result are emptied.
        assertEquals("", view<TextView>(R.id.result).text.toString())
    }

    @Test
    fun copyPutsTheResultOnTheClipboard() {
        val result = repeat(R.id.x10)
        view<View>(R.id.copy).performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The copied text is the first item of the primary clip.
        assertEquals(result, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun shareOffersTheResultAsPlainText() {
        val result = repeat(R.id.x10)
        view<View>(R.id.share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(result, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun copyAndShareWithoutAResultSayThereIsNoText() {
        // The toast record is reset before each button, so each check sees only that button's
        // toast; neither button may start an activity.
        for (button in listOf(R.id.copy, R.id.share)) {
            ShadowToast.reset()
            view<View>(button).performClick()
            assertEquals(string(R.string.error_no_text), ShadowToast.getTextOfLatestToast())
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun menuItemOpensTheRateDialogThatLeadsToTheStore() {
        shadowOf(activity).clickMenuItem(R.id.menu_item)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_description).text.startsWith("Do you like"))
        // Moves the main-looper clock 3 seconds ahead so delayed tasks run; after that the rating
        // bar shows 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(5f, dialog.findViewById<RatingBar>(R.id.dialog_ratingbar).rating)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(string(R.string.thanks), ShadowToast.getTextOfLatestToast())
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        // The store link is a market URI holding the app's package name.
        assertEquals("market://details?id=text.repeater.x10000", market.dataString)
    }

    @Test
    fun rateSaysWhenNothingOpensTheStore() {
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // market intent fails and the toast reports it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.menu_item)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Google Play not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelClosesTheRateDialog() {
        shadowOf(activity).clickMenuItem(R.id.menu_item)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun rateDialogComesAfterACopyAtMostOnceIn30Days() {
        repeat(R.id.x10)
        // A pause and resume gives the activity a point at which it may show the rate dialog; with
        // no copy yet, none appears.
        controller.pause().resume()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        view<View>(R.id.copy).performClick()
        controller.pause().resume()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(first.isShowing)
        first.dismiss()
        view<View>(R.id.copy).performClick()
        controller.pause().resume()
        // After another copy the latest dialog is still the first object, so no second dialog
        // opened.
        assertTrue(first === ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * A full back press is a down event followed by an up event.
     */
    private fun back(on: Activity) {
        on.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        on.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backIsSwallowedOnTheFirstLaunchOnly() {
        back(activity)
        // On the first launch the back press is swallowed; the second launch finishes on it.
        assertFalse(activity.isFinishing)
        val second = launch().get()
        back(second)
        assertTrue(second.isFinishing)
    }
}
