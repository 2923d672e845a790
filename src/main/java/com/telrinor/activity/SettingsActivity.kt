/*
 * Builds the settings screen from stored preferences and turns each row's click into a dialog, a
 * permission request, a service start or a file operation. Preference writes go through
 * CustomizationHelper, either directly or from the listener objects held in fields, which are
 * passed to each dialog when it is shown. The calendar and birthday switches go through the
 * READ_CALENDAR check: a missing grant turns the switch back off and asks, and
 * onRequestPermissionsResult finishes the switch-on by request code. Backup reads all events once,
 * writes CSV on a worker thread and shares the file. Restore picks a document and hands its URI to
 * RestoreAsyncTask, whose callback reschedules alarms on success.
 */
package com.telrinor.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer

import com.telrinor.R
import com.telrinor.csv.CSVWriter
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.dialog.PickRingtoneDialog
import com.telrinor.dialog.PickSettingsDialog
import com.telrinor.dialog.ThemeDialog
import com.telrinor.dialog.TimeFormatDialog
import com.telrinor.sync.AlarmSchedulerService
import com.telrinor.sync.BirthdayImportService
import com.telrinor.sync.CalendarImportService
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.RestoreAsyncTask

import java.io.File
import java.util.Locale

import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.TextStyle

/**
 * One row per setting. Each row opens the dialog or service that already does the work; the
 * dialogs write their preferences themselves or through the listeners below.
 */
class SettingsActivity : AppCompatActivity() {

    companion object {
        const val TAG = "SettingsActivity"

        /**
         * Request codes that tell apart the restore picker result and the two READ_CALENDAR
         * requests, so onRequestPermissionsResult knows which switch asked.
         */
        const val RC_PICK_RESTORE_FILE = 701
        const val RC_CALENDAR_PERMISSION = 702
        const val RC_BIRTHDAY_PERMISSION = 703

        /**
         * A fixed name inside filesDir, so each backup overwrites the previous file.
         */
        const val BACKUP_FILE_NAME = "events_backup.csv"
        /**
         * Passed to FileProvider.getUriForFile, which throws when no provider with this authority
         * covers the file; shareBackupFile catches that.
         */
        const val FILE_PROVIDER_AUTHORITY = "com.telrinor.fileprovider"

        /**
         * Each tag is used both in show() and in onCreate's findFragmentByTag, so the two must
         * stay the same.
         */
        private const val TAG_FONT_DIALOG = "PickSettingsDialog.font"
        private const val TAG_FIRST_DAY_DIALOG = "PickSettingsDialog.firstDay"

        fun startActivity(context: Context) {
            val starter = Intent(context, SettingsActivity::class.java)
            context.startActivity(starter)
        }
    }

    /**
     * View references set in onCreate; the switches are also read and set again from
     * onRequestPermissionsResult.
     */
    private var mToolbar: Toolbar? = null
    private var tvAlarmSoundTitle: TextView? = null
    private var swSyncCalendar: SwitchCompat? = null
    private var swSyncBirthdays: SwitchCompat? = null

    /**
     * Font families in the order the font picker shows them ("Style 1", "Style 2", ...). The
     * first is CustomizationHelper's default; the other two select the cursive and Carrois themes.
     */
    private val mFonts: ArrayList<String> by lazy {
        arrayListOf("sans-serif-condensed-light",
                getString(R.string.dancing_value),
                getString(R.string.carrois_value))
    }

    /**
     * The starts MainActivity's weekday header can label, in the picker's order.
     */
    private val mWeekStarts = listOf(DayOfWeek.MONDAY, DayOfWeek.SUNDAY)

    /**
     * Localized full names in the same order as mWeekStarts, so picker position 0 is Monday and 1
     * is Sunday; in English this gives "Monday", "Sunday".
     */
    private val mWeekDays: ArrayList<String> by lazy {
        mWeekStarts.mapTo(ArrayList()) { it.getDisplayName(TextStyle.FULL, Locale.getDefault()) }
    }

    /**
     * In font mode the dialog reports on every close, with -1 when nothing was confirmed.
     */
    private val fontListener = object : PickSettingsDialog.OnClickListener {
        override fun onSubmit(position: Int) {
            // getOrNull turns -1 or any out-of-range position into null, so an unconfirmed close
            // changes nothing.
            val font = mFonts.getOrNull(position) ?: return
            // Picking the font already stored returns here, which avoids an unneeded recreate().
            if (font == CustomizationHelper.getFontPref(this@SettingsActivity)) return
            CustomizationHelper.setFontPref(font, this@SettingsActivity)
            // The theme is chosen from the font in onCreate, so this screen is rebuilt to match.
            recreate()
        }
    }

    private val firstDayListener = object : PickSettingsDialog.OnClickListener {
        override fun onSubmit(position: Int) {
            // Guards against -1 from a cancelled dialog and any index past the two entries.
            if (position < 0 || position >= mWeekDays.size) return
            CustomizationHelper.setFirstDayOfWeek(mWeekStarts[position], this@SettingsActivity)
        }
    }

    /**
     * The URI and title are stored separately; the title is shown in the row at once and read back
     * in onCreate on the next start.
     */
    private val ringtoneListener = object : PickRingtoneDialog.OnClickListener {
        override fun onSubmit(uri: Uri, title: String) {
            CustomizationHelper.setAlarmSound(uri, this@SettingsActivity)
            CustomizationHelper.setAlarmSoundTitle(title, this@SettingsActivity)
            tvAlarmSoundTitle?.text = title
        }
    }

    /**
     * On success AlarmSchedulerService is started so alarms are set for the restored events.
     */
    private val restoreCallback = object : RestoreAsyncTask.RestoreCallback {
        override fun onRestoreFinished(error: String?) {
            // RestoreAsyncTask returns null on success and a message otherwise. The task may
            // outlive this screen, so the application context is used.
            val context = applicationContext
            if (error == null) {
                Log.d(TAG, "restore finished")
                AlarmSchedulerService.startService(context)
                Toast.makeText(context, R.string.settings_restore_done, Toast.LENGTH_SHORT).show()
            } else {
                Log.d(TAG, "restore failed: $error")
                Toast.makeText(context, context.getString(R.string.settings_restore_failed, error),
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated dialogs come back without their listeners or data, so they are handed them
        // again by the tag used in show().
        savedInstanceState?.let {
            // This runs before setContentView; it touches only fragments and the lazy lists, not
            // views.
            val fm = supportFragmentManager
            (fm.findFragmentByTag(TAG_FONT_DIALOG) as? PickSettingsDialog)?.let { dialog ->
                dialog.setData(mFonts)
                dialog.setListener(fontListener)
            }
            (fm.findFragmentByTag(TAG_FIRST_DAY_DIALOG) as? PickSettingsDialog)?.let { dialog ->
                dialog.setData(mWeekDays)
                dialog.setListener(firstDayListener)
            }
            (fm.findFragmentByTag(PickRingtoneDialog::class.java.name) as? PickRingtoneDialog)
                    ?.setListener(ringtoneListener)
        }

        // The theme must be set before setContentView so the layout is inflated with the font and
        // colors the preferences select.
        setTheme(CustomizationHelper.getCurrentThemeResId(this))
        setContentView(R.layout.activity_settings)

        mToolbar = findViewById(R.id.toolbar)
        setupToolbar()

        // The theme and time-format dialogs get no listener here, so this screen does not update
        // after they close.
        findViewById<View>(R.id.tvTheme)?.setOnClickListener {
            ThemeDialog.getInstance().show(supportFragmentManager, ThemeDialog::class.java.name)
        }
        findViewById<View>(R.id.tvTimeFormat)?.setOnClickListener {
            TimeFormatDialog.getInstance().show(supportFragmentManager, TimeFormatDialog::class.java.name)
        }
        findViewById<View>(R.id.tvFont)?.setOnClickListener { showFontDialog() }
        findViewById<View>(R.id.tvFirstDay)?.setOnClickListener { showFirstDayDialog() }
        // The ringtone dialog is tagged by class name, matching the lookup in onCreate.
        findViewById<View>(R.id.btnAlarmSound)?.setOnClickListener {
            PickRingtoneDialog.getInstance(ringtoneListener)
                    .show(supportFragmentManager, PickRingtoneDialog::class.java.name)
        }

        tvAlarmSoundTitle = findViewById(R.id.tvAlarmSoundTitle)
        tvAlarmSoundTitle?.text = CustomizationHelper.getAlarmSoundTitle(this)

        // Click listeners, not check listeners, so setting isChecked from code starts nothing.
        swSyncCalendar = findViewById(R.id.swSyncCalendar)
        // The switches start from the stored flags, which the sync helpers below set.
        swSyncCalendar?.isChecked = CustomizationHelper.getSyncGoogleEvents(this)
        // A click listener runs after the switch has toggled, so isChecked here is the new state
        // the user asked for.
        swSyncCalendar?.setOnClickListener {
            if (swSyncCalendar?.isChecked == true) {
                if (hasCalendarPermission()) {
                    startCalendarSync()
                } else {
                    // The switch stays off until the permission result arrives and turns it back
                    // on.
                    swSyncCalendar?.isChecked = false
                    requestCalendarPermission(RC_CALENDAR_PERMISSION)
                }
            } else {
                Log.d(TAG, "calendar import off")
                CustomizationHelper.setSyncGoogleEvents(false, this)
                // Turning off clears the flag first, then asks the import service to remove what
                // it imported.
                CalendarImportService.startUnsync(this)
            }
        }

        swSyncBirthdays = findViewById(R.id.swSyncBirthdays)
        swSyncBirthdays?.isChecked = CustomizationHelper.getSyncBDEvents(this)
        swSyncBirthdays?.setOnClickListener {
            if (swSyncBirthdays?.isChecked == true) {
                if (hasCalendarPermission()) {
                    startBirthdaySync()
                } else {
                    swSyncBirthdays?.isChecked = false
                    requestCalendarPermission(RC_BIRTHDAY_PERMISSION)
                }
            } else {
                Log.d(TAG, "birthday import off")
                CustomizationHelper.setSyncBDEvents(false, this)
                BirthdayImportService.startUnsync(this)
            }
        }

        findViewById<View>(R.id.tvBackup)?.setOnClickListener { backupEvents() }
        findViewById<View>(R.id.tvRestore)?.setOnClickListener { pickRestoreFile() }
    }

    /**
     * The toolbar is themed from CustomizationHelper's colors rather than only from the theme, and
     * its up arrow acts as back.
     */
    private fun setupToolbar() {
        setSupportActionBar(mToolbar)
        supportActionBar?.setTitle(R.string.settings_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mToolbar?.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        mToolbar?.setTitleTextColor(CustomizationHelper.getFontColor(this))
        mToolbar?.setNavigationOnClickListener { onBackPressed() }
    }

    private fun showFontDialog() {
        val dialog = PickSettingsDialog.getInstance(fontListener, getString(R.string.style), mFonts, true)
        // indexOf gives -1 when the stored font is not one of the three in mFonts.
        dialog.setSelectedItem(mFonts.indexOf(CustomizationHelper.getFontPref(this)))
        dialog.show(supportFragmentManager, TAG_FONT_DIALOG)
    }

    private fun showFirstDayDialog() {
        val dialog = PickSettingsDialog.getInstance(firstDayListener, getString(R.string.settings_first_day),
                mWeekDays, false)
        // indexOf gives -1 when the stored first day is neither Monday nor Sunday.
        dialog.setSelectedItem(mWeekStarts.indexOf(CustomizationHelper.getFirstDayOfWeek(this)))
        dialog.show(supportFragmentManager, TAG_FIRST_DAY_DIALOG)
    }

    private fun hasCalendarPermission(): Boolean =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) ==
                    PackageManager.PERMISSION_GRANTED

    private fun requestCalendarPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CALENDAR), requestCode)
    }

    private fun startCalendarSync() {
        Log.d(TAG, "calendar import on")
        // The flag is stored before the service starts.
        CustomizationHelper.setSyncGoogleEvents(true, this)
        CalendarImportService.startSync(this)
    }

    private fun startBirthdaySync() {
        Log.d(TAG, "birthday import on")
        CustomizationHelper.setSyncBDEvents(true, this)
        BirthdayImportService.startSync(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code is not handled here.
        if (requestCode != RC_CALENDAR_PERMISSION && requestCode != RC_BIRTHDAY_PERMISSION) return

        // An empty result array counts as denied; Android returns one when the request was
        // interrupted.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Toast.makeText(this, R.string.settings_calendar_permission_denied, Toast.LENGTH_LONG).show()
            return
        }
        // The switch was turned off before the request, so it is turned on here to match the sync
        // that starts.
        if (requestCode == RC_CALENDAR_PERMISSION) {
            swSyncCalendar?.isChecked = true
            startCalendarSync()
        } else {
            swSyncBirthdays?.isChecked = true
            startBirthdaySync()
        }
    }

    /**
     * Every stored event is read once through the DAO's LiveData (Room runs the query off the main
     * thread), written as CSV on a worker thread, and then offered through the file provider.
     */
    private fun backupEvents() {
        // If any link in the chain is null, the tap does nothing and shows nothing.
        val allEvents = DBHelper.getInstance(this)?.db?.eventDAO()?.all ?: return
        allEvents.observe(this, object : Observer<List<EventEntity>> {
            override fun onChanged(events: List<EventEntity>?) {
                // Removed on the first delivery so later writes to EVENT do not trigger another
                // export.
                allEvents.removeObserver(this)
                val list = events ?: emptyList()
                // File writing runs off the main thread; only the share or the error toast goes
                // back to the UI thread.
                Thread {
                    val file = writeBackupFile(list)
                    runOnUiThread {
                        if (file != null) shareBackupFile(file)
                        else Toast.makeText(this@SettingsActivity, R.string.settings_backup_failed,
                                Toast.LENGTH_SHORT).show()
                    }
                }.start()
            }
        })
    }

    /**
     * The header is EventEntity.getColumnNames(), which RestoreAsyncTask checks the first row
     * against; each event then writes its getBackupArray() row.
     */
    private fun writeBackupFile(events: List<EventEntity>): File? {
        // Any exception while creating or writing the file gives null, which backupEvents shows as
        // a failure toast.
        return try {
            val file = File(filesDir, BACKUP_FILE_NAME)
            val writer = CSVWriter(file.bufferedWriter())
            // The column names are spread into a String? array, the row type writeNext takes, so
            // the header and event rows share one format.
            writer.writeNext(arrayOf<String?>(*EventEntity.getColumnNames()))
            events.forEach { writer.writeNext(it.getBackupArray()) }
            writer.close()
            Log.d(TAG, "backup of ${events.size} events written to ${file.path}")
            file
        } catch (e: Exception) {
            Log.e(TAG, "backup failed", e)
            null
        }
    }

    private fun shareBackupFile(file: File) {
        try {
            val uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file)
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/csv"
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app chosen in the chooser read the content URI without any storage
            // permission of its own.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.share_via)))
        } catch (e: Exception) {
            // IllegalArgumentException when the provider paths do not cover the file,
            // ActivityNotFoundException when nothing can receive it.
            Log.e(TAG, "sharing the backup failed", e)
            Toast.makeText(this, R.string.settings_backup_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun pickRestoreFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // CSV files come with several MIME types depending on the app that stored them.
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/csv", "text/comma-separated-values",
                "text/plain", "application/octet-stream"))
        try {
            startActivityForResult(intent, RC_PICK_RESTORE_FILE)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "no document picker", e)
            Toast.makeText(this, R.string.settings_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result without a URI starts nothing.
        if (requestCode == RC_PICK_RESTORE_FILE && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                Log.d(TAG, "restore from $uri")
                // The task gets this activity but reports through restoreCallback, which uses only
                // the application context.
                RestoreAsyncTask(uri, restoreCallback, this).execute()
            }
        }
    }
}
