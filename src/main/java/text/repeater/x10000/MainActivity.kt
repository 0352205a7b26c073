/*
 * Repeats the text typed by the user a chosen number of times, shows the result in a scrolling
 * view, and lets it be copied or shared. Each multiplier button or checkbox toggle leads to
 * textRepeat, which reads the views on the main thread, builds the text on a one-thread executor,
 * caps its byte size, and posts it back only if no newer repeat has started. Copy and share set a
 * flag that onResume reads to decide whether to show the rating dialog, at most once per 30 days.
 * onCreate must run first: it picks the share size cap from device memory and reads and bumps the
 * stored launch count.
 */
package text.repeater.x10000

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.math.ceil

class MainActivity : Activity() {

    /**
     * Byte cap used only when the optimize checkbox is checked; results are measured as UTF-8
     * bytes from toByteArray, not as characters.
     */
    private val MAX_LENGTH_FOR_MESSAGING = 4096
    /**
     * Overwritten in onCreate from total memory; it stays 16384 only if the reported total memory
     * is zero, since any positive amount rounds up to at least 1.
     */
    private var MAX_LENGTH_FOR_SYSTEM_INTENT = 16384
    /**
     * Launch count stored before this launch, so it is 0 on the very first launch.
     */
    private var count = 0
    private val KEY_COUNT = "count"
    private val KEY_IN_APP_REVIEW_TIME = "in_app_review_time"
    /**
     * Set by copy or share, read and then always cleared by onResume.
     */
    private var showInAppReviewOnResume = false
    private lateinit var editText: EditText
    private lateinit var newLineCheckbox: CheckBox
    private lateinit var optimizeCheckbox: CheckBox
    private lateinit var resultContainer: LinearLayout
    private lateinit var textView: TextView
    /**
     * Count of the last repeat request, 0 until the first one; the checkbox handlers rerun with
     * it.
     */
    private var lastTimes = 0
    /**
     * Generation number: each textRepeat call raises it, and a background result is shown only if
     * its number still matches.
     */
    private var repeatRequest = 0

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // On the first launch ever (count 0), the back key is swallowed and does nothing; later
        // launches get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && count < 1) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Context.getColor(int) exists only from API 23, so the action bar and status bar are
        // tinted only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionBar!!.setBackgroundDrawable(ColorDrawable(getColor(R.color.primary)))

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = getColor(R.color.primary)
        }

        // Scale the share size limit with the device's total memory
        val actManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        actManager.getMemoryInfo(memInfo)
        val totalMemory = memInfo.totalMem.toDouble()
        val totalGigas = totalMemory / 1024 / 1024 / 1024
        // Rounds total memory up to whole GiB, e.g. 5.6 GiB gives 6 and a 65536-byte cap, 0.9 GiB
        // gives 1 and 32768, and 8 GiB or more gives 131072.
        val ceil = ceil(totalGigas)
        if (ceil >= 8)
            MAX_LENGTH_FOR_SYSTEM_INTENT = 131072
        else if (ceil >= 4)
            MAX_LENGTH_FOR_SYSTEM_INTENT = 65536
        else if (ceil >= 1)
            MAX_LENGTH_FOR_SYSTEM_INTENT = 32768
        System.err.println("m3x max mem: " + MAX_LENGTH_FOR_SYSTEM_INTENT/1024)

        val preferences = getPreferences(Context.MODE_PRIVATE)
        count = preferences.getInt(KEY_COUNT, 0)
        System.err.println("m3x count: $count")
        val editor = preferences.edit()
        // The incremented count is written with apply, while the field keeps the old value for the
        // rest of this launch.
        editor?.putInt(KEY_COUNT, count + 1)
        editor?.apply()

        editText = findViewById(R.id.text)
        // Places the caret after any text already in the field.
        editText.setSelection(editText.length())
        newLineCheckbox = findViewById(R.id.new_line_checkbox)
        optimizeCheckbox = findViewById(R.id.optimize_checkbox)
        val newLineCheckboxLabel: TextView = findViewById(R.id.new_line_checkbox_label)
        val optimizeCheckboxLabel: TextView = findViewById(R.id.optimize_checkbox_label)
        resultContainer = findViewById(R.id.result_container)
        textView = findViewById(R.id.result)
        val x10: Button = findViewById(R.id.x10)
        val x100: Button = findViewById(R.id.x100)
        val x1000: Button = findViewById(R.id.x1000)
        val xc: Button = findViewById(R.id.xCustom)
        val clear: ImageButton = findViewById(R.id.clear)
        val copy: Button = findViewById(R.id.copy)
        val share: Button = findViewById(R.id.share)

        val zoom = AnimationUtils.loadAnimation(this, R.anim.zoom)
        x10.startAnimation(zoom)

        // Each multiplier button runs the repeat, then marks itself selected and the other three
        // unselected, so one button shows as selected.
        x10.setOnClickListener {
            textRepeat(10)
            x10.isSelected = true
            x100.isSelected = false
            x1000.isSelected = false
            xc.isSelected = false
        }
        x100.setOnClickListener {
            textRepeat(100)
            x10.isSelected = false
            x100.isSelected = true
            x1000.isSelected = false
            xc.isSelected = false
        }
        x1000.setOnClickListener {
            textRepeat(1000)
            x10.isSelected = false
            x100.isSelected = false
            x1000.isSelected = true
            xc.isSelected = false
        }
        // The custom button does not repeat by itself; the dialog's OK button does.
        xc.setOnClickListener {
            x10.isSelected = false
            x100.isSelected = false
            x1000.isSelected = false
            xc.isSelected = true
            showCustomDialog()
        }

        // Reruns the last repeat so the result shows the new checkbox state; nothing happens
        // before the first repeat.
        newLineCheckbox.setOnClickListener {
            if (lastTimes != 0)
                textRepeat(lastTimes)
        }
        optimizeCheckbox.setOnClickListener {
            if (lastTimes != 0)
                textRepeat(lastTimes)
        }
        newLineCheckboxLabel.setOnClickListener {
            // The labels are separate views, so they toggle their checkbox by hand before
            // rerunning.
            newLineCheckbox.isChecked = !newLineCheckbox.isChecked
            if (lastTimes != 0)
                textRepeat(lastTimes)
        }
        optimizeCheckboxLabel.setOnClickListener {
            optimizeCheckbox.isChecked = !optimizeCheckbox.isChecked
            if (lastTimes != 0)
                textRepeat(lastTimes)
        }

        clear.setOnClickListener {
            // Clears both texts but leaves lastTimes and the result container as they are.
            editText.setText("")
            textView.text = ""
        }
        copy.setOnClickListener {
            val text = textView.text
            // With no result yet, only an error toast is shown and no review prompt is armed.
            if (text.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_no_text), Toast.LENGTH_SHORT).show()
            } else {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("", textView.text)
                clipboard.setPrimaryClip(clip)

                // The rating dialog is deferred until the activity is next resumed.
                prepareInAppReview()
            }
        }
        share.setOnClickListener {
            if (textView.text.isNotEmpty()) {
                // The m3x lines log the UTF-8 byte size and the extra's length to standard error.
                System.err.println("m3x really size: ${textView.text.toString().toByteArray().size}")
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, textView.text.toString())
                intent.type = "text/plain"
                System.err.println("m3x intent size: ${intent.getStringExtra(Intent.EXTRA_TEXT)?.length}")
                System.err.println("m3x intent size: ${intent.getStringExtra(Intent.EXTRA_TEXT).toString().toByteArray().size}")
                // A chooser with a null title lets the user pick the app that receives the plain
                // text.
                startActivity(Intent.createChooser(intent, null))

                prepareInAppReview()
            } else {
                Toast.makeText(this, getString(R.string.error_no_text), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val preferences = getPreferences(Context.MODE_PRIVATE)
        val time = System.currentTimeMillis() / 1000
        val inAppReviewTime = preferences.getLong(KEY_IN_APP_REVIEW_TIME, 0)
        // 30 * 24 * 60 * 60 is 2,592,000 seconds; the dialog shows if copy or share armed it and
        // it was never shown or last shown over 30 days ago.
        if (showInAppReviewOnResume && (inAppReviewTime == 0L || inAppReviewTime < (time - 30 * 24 * 60 * 60))) {
            val editor = preferences.edit()
            // The time is stored in seconds so it matches the comparison above.
            editor?.putLong(KEY_IN_APP_REVIEW_TIME, time)
            editor?.apply()

            rate()
        }
        // Cleared either way, so each copy or share gives one chance at the dialog.
        showInAppReviewOnResume = false
    }

    private fun prepareInAppReview() {
        showInAppReviewOnResume = true
    }

    private fun showCustomDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(getString(R.string.dialog_question))

        val inflater = LayoutInflater.from(this)
        @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.dialog_layout, null)
        builder.setView(view)

        val userInput = view.findViewById<EditText>(R.id.alert_repeat)

        builder.setPositiveButton(getString(R.string.dialog_ok)) { _, _ ->
            val count = userInput.text.toString().toIntOrNull() ?: 0
            // Counts 0 to 10000 are used as typed; 0 makes repeat return an empty string, so the
            // result is empty.
            if (count in 0..10000) {
                textRepeat(count)
            } else {
                Toast.makeText(this, getString(R.string.error_too_many), Toast.LENGTH_SHORT).show()
                // Out-of-range counts fall back to 1000 and move the selection to the x1000 button
                // to match.
                findViewById<Button>(R.id.x1000).isSelected = true
                findViewById<Button>(R.id.xCustom).isSelected = false
                textRepeat(1000)
            }
        }
        builder.setNegativeButton(getString(R.string.dialog_cancel)) { _, _ -> }
        builder.show()
    }

    private fun textRepeat(times: Int) {
        // Stored before the empty check, so checkbox toggles retry this count once text is
        // entered.
        lastTimes = times
        val text = editText.text
        // With no input, the input box shakes and no repeat starts.
        if (text.isEmpty()) {
            val view = findViewById<RelativeLayout>(R.id.edittext_container)
            val shake = AnimationUtils.loadAnimation(this, R.anim.shake)
            view.startAnimation(shake)
            return
        }

        currentFocus?.let {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(it.windowToken, 0)
        }

        resultContainer.visibility = View.GONE
        // The old result is hidden and cleared while the new one is built.
        textView.text = null
        textView.scrollTo(0, 0)

        // A fresh one-thread pool per call; shutdown below lets the queued task finish and then
        // ends the thread.
        val executorService: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
        val slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in)
        // Views are read here on the main thread; only the newest request may show its result.
        val request = ++repeatRequest
        val input = text.trim().toString()
        val newLine = newLineCheckbox.isChecked
        val optimize = optimizeCheckbox.isChecked

        executorService.execute {
            // The unit is the input plus a line separator or a space; trim then drops the trailing
            // one, e.g. "hi" three times with spaces gives "hi hi hi".
            var sb = StringBuilder()
            sb.append(input)

            if (newLine)
                sb.append(System.getProperty("line.separator"))
            else
                sb.append(" ")

            var result = sb.toString().repeat(times).trim()

            // Shrink the repeat count so the result stays within the size limits
            run {
                if (optimize) {
                    val length = result.toByteArray().size
                    if (length > MAX_LENGTH_FOR_MESSAGING) {
                        System.err.println("m3x optimize input: ${sb.toString().toByteArray().size}")
                        // Fits as many whole units as the cap holds, e.g. a 6-byte unit "hello "
                        // gives 4096 / 6 = 682 repeats, 4092 bytes before trim; a unit larger than
                        // the cap gives 0 and an empty result.
                        val fittingTimes = MAX_LENGTH_FOR_MESSAGING / sb.toString().toByteArray().size
                        System.err.println("m3x optimize times: $fittingTimes")
                        runOnUiThread {
                            Toast.makeText(this, getString(R.string.alert_optimized), Toast.LENGTH_SHORT).show()
                        }
                        result = sb.toString().repeat(fittingTimes).trim()
                        System.err.println("m3x optimize output: ${result.toByteArray().size}")
                        // The messaging cap is below every system cap, so the system check is
                        // skipped once it applied.
                        return@run
                    }
                }
                val length = result.toByteArray().size
                // Reached when optimize is off or the result already fits the messaging cap; e.g.
                // with a 32768 cap and a 10-byte unit the count drops to 3276.
                if (length > MAX_LENGTH_FOR_SYSTEM_INTENT) {
                    System.err.println("m3x optimize for system: ${sb.toString().toByteArray().size}")
                    val fittingTimes = MAX_LENGTH_FOR_SYSTEM_INTENT / sb.toString().toByteArray().size
                    System.err.println("m3x optimize for system times: $fittingTimes")
                    runOnUiThread {
                        Toast.makeText(this, getString(R.string.alert_optimized) + "  [system]", Toast.LENGTH_SHORT).show()
                    }
                    result = sb.toString().repeat(fittingTimes).trim()
                    System.err.println("m3x optimize for system output: ${result.toByteArray().size}")

                }
            }
            // The result view may only be touched on the main thread, so the result is handed back
            // here, unless a newer repeat has started since.
            runOnUiThread {
                // A newer textRepeat call has raised the counter, so this older result is dropped.
                if (request != repeatRequest) return@runOnUiThread
                textView.text = result
                // Lets the result view scroll its own long text.
                textView.movementMethod = ScrollingMovementMethod()
                resultContainer.visibility = View.VISIBLE
                resultContainer.startAnimation(slideIn)
            }
        }
        executorService.shutdown()
    }

    /**
     * Asks the runtime to run pending finalizers and to collect garbage; the collection is only
     * requested.
     */
    fun freeMemory() {
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The menu item opens the rating dialog at once, with no 30-day check.
        return if (id == R.id.menu_item) {
            rate()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Builds the rating dialog: its five-star button thanks the user and opens this package's
     * store page through a market URI, with a toast if no app handles it.
     */
    fun rate() {
        val alertDialog = AlertDialog.Builder(this)
        @SuppressLint("InflateParams") val dialogRate = layoutInflater.inflate(R.layout.dialog_rate, null)
        val dialog_ratingbar = dialogRate.findViewById<RatingBar>(R.id.dialog_ratingbar)
        val dialog_description = dialogRate.findViewById<TextView>(R.id.dialog_description)
        dialog_description.text = Html.fromHtml(getString(R.string.rate_popup_description))
        alertDialog.setView(dialogRate)
        alertDialog.setPositiveButton(R.string.rate_popup_5_stars) { dialog, which ->
            Toast.makeText(this, getString(R.string.thanks), Toast.LENGTH_SHORT).show()
            val uri = Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY, MULTIPLE_TASK and NEW_DOCUMENT open the store page as its own task and
            // keep it out of this app's back stack.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                            this, "Google Play not found",
                            Toast.LENGTH_LONG).show()
            }
        }
        alertDialog.setNegativeButton(R.string.dialog_cancel) { dialog, which -> dialog.cancel() }
        val dialog = alertDialog.create()
        val window = dialog.window
        window?.setBackgroundDrawable(resources.getDrawable(R.drawable.dialog_rate))
        dialog.show()

        // Runs after show, so the rating bar is on screen when it starts.
        animateRatingBar(dialog_ratingbar)
    }

    private fun animateRatingBar(dialog_ratingbar: RatingBar) {
        // Fills the bar from its current rating to 5 over 1200 ms after a 100 ms delay.
        val anim = ObjectAnimator.ofFloat(dialog_ratingbar, "rating", dialog_ratingbar.rating, 5f)
        anim.startDelay = 100
        anim.duration = 1200
        anim.start()
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // Then pulses the bar to 1.1 scale: 3 repeats in REVERSE mode make 4 runs of 200
                // ms that end back at the original size.
                val anim = ObjectAnimator.ofPropertyValuesHolder(dialog_ratingbar,
                        PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.1f))
                anim.duration = 200
                anim.repeatCount = 3
                anim.repeatMode = ObjectAnimator.REVERSE
                anim.start()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}
        })
    }

}
