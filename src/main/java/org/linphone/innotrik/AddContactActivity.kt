/*
 * Screen for creating or editing a contact. onCreate reads the intent action, which decides the
 * title and prefills the fields from a passed Contact. Saving is triggered by the email field's
 * editor action. checkNotNullEdit must run first, because it fills the userName, phoneNumber and
 * emailString fields that save then writes. After validation, save either updates the existing row
 * or inserts a new one after a duplicate check, adjusts the history table and nulls DBManager's
 * held query results. In update mode the edited Contact goes back to the caller as the activity
 * result.
 */
package org.linphone.innotrik

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import org.linphone.R
import org.linphone.db.Const
import org.linphone.db.Contact
import org.linphone.db.DBManager
import org.linphone.db.InnotrikDB
import org.linphone.db.database
import org.linphone.db.hideSoftKeyboard
import org.linphone.db.isEmail
import org.linphone.db.keyboard

/**
 * Creates a contact or, with the update action, edits the Contact passed under "contact" (any action
 * brings one, to prefill the fields).
 */
class AddContactActivity : AppCompatActivity() {

    /**
     * Null for a plain create. When set, mContact is loaded, onBackPressed returns a result, and
     * only UPDATE_CONTACT_ACTION makes save update instead of insert.
     */
    private var action: String? = null
    /**
     * Initialised only when action is non-null, so every read of it sits behind that condition or
     * the update-action check.
     */
    private lateinit var mContact: Contact
    /**
     * These three fields are filled from the trimmed text by checkNotNullEdit, and save reads them
     * only after that check passes.
     */
    private var userName = ""
    private var phoneNumber = ""
    private var emailString = ""

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * 设置状态栏背景颜色
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this flag, the statusBarColor set on the next line does not take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        }
        setContentView(R.layout.activity_add_contact)

        action = intent.action

        val backIcon = findViewById<ImageView>(R.id.settings_back_icon)
        backIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        (findViewById<ImageView>(R.id.settings_back_icon)).setImageResource(R.drawable.yinluo_close)

        if (action != null) {
            // Any non-null action means the intent must carry a serializable Contact under "contact"
            // or this cast throws.
            mContact = intent.getSerializableExtra("contact") as Contact
            findViewById<TextView>(R.id.settings_name).text = getString(if (action == Const.UPDATE_CONTACT_ACTION) R.string.modify_contacts else R.string.create_contact)
            findViewById<EditText>(R.id.user_name).setText(mContact.userName)
            findViewById<EditText>(R.id.phone_number).setText(mContact.phoneNumber)
            findViewById<EditText>(R.id.company).setText(mContact.company)
            findViewById<EditText>(R.id.email).setText(mContact.email)
            // Puts the cursor after the prefilled name so typing continues from its end.
            findViewById<EditText>(R.id.user_name).setSelection(mContact.userName.length)
        } else {
            findViewById<TextView>(R.id.settings_name).text = getString(R.string.create_contact)
        }
        keyboard(findViewById<EditText>(R.id.user_name), "open")
        clickListener()
    }

    private fun clickListener() {

        findViewById<RelativeLayout>(R.id.settings_back).setOnClickListener { onBackPressed() }
        // The lambda returns save's result, which is true on every path, so the editor action is
        // always consumed.
        findViewById<EditText>(R.id.email).setOnEditorActionListener { _, _, _ -> save() }

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == com.alronor.enginth.R.id.settings_back) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun save(): Boolean {
        // If validation fails, the user only sees a toast and the screen stays open.
        if (checkNotNullEdit()) {
            // Both spellings are derived from the validated name and stored with the contact in
            // either branch.
            val pinyin = PinyinUtils.getPinyin(userName)
            val firstSpell = PinyinUtils.getFirstSpell(userName)
            if (action == Const.UPDATE_CONTACT_ACTION) {
                val company = findViewById<EditText>(R.id.company).text.toString().trim()
                InnotrikDB.updateContactById(database, userName, phoneNumber, pinyin, firstSpell,
                        company, emailString, mContact._id.toString())
                // When the number is unchanged, the new name and the same number are passed to
                // updateHistory.
                if (phoneNumber == mContact.phoneNumber) {
                    InnotrikDB.updateHistory(database, userName, phoneNumber)
                } else {
                    //历史表中存在修改后的号码则将其状态更新为1，否则将原号码的状态更新为0
                    if (InnotrikDB.queryHistory(database, phoneNumber) != null) {
                        InnotrikDB.updateHistoryAndContact(database, userName, phoneNumber, "1")
                    } else {
                        InnotrikDB.updateHistoryAndContact(database, mContact.phoneNumber, "0")
                    }
                }

                // Nulls DBManager's held history and contact results after the writes, so the
                // pre-edit lists are not reused.
                DBManager.instance.queryHistory = null
                // The in-memory Contact is brought in line with the written row, so the caller
                // receives the edited values. Company is read from its field again here.
                mContact.userName = userName
                mContact.phoneNumber = phoneNumber
                mContact.company = findViewById<EditText>(R.id.company).text.toString().trim()
                mContact.email = emailString
                mContact.pinyin = pinyin
                mContact.firstSpell = firstSpell
                val result = Intent()
                result.putExtra("contact", mContact)
                setResult(RESULT_OK, result)
                DBManager.instance.queryContacts = null

            } else {
                // Insertion is blocked if any existing contact has the same name or the same
                // number. For example, a new name with an already stored number is rejected.
                // Returning true here shows the toast and keeps the activity open without
                // inserting.
                DBManager.instance.queryContact(this).toMutableList().forEach {
                    if (it.userName == userName || it.phoneNumber == phoneNumber) {
                        ToastUtils.showToast(this, getString(R.string.is_found))
                        return true
                    }
                }
                val company = findViewById<EditText>(R.id.company).text.toString().trim()
                InnotrikDB.insertContact(database, userName, phoneNumber, pinyin, firstSpell, company, emailString)
                DBManager.instance.queryContacts = null
                // The new number's history status is set to "1", as the update branch does when
                // the changed number already has history.
                InnotrikDB.updateHistoryAndContact(database, userName, phoneNumber, "1")
                DBManager.instance.queryHistory = null
            }
            // The screen is finished only after a successful update or insert.
            finish()

        }


        return true
    }

    /**
     * Checks name, then number, then email, stopping at the first failure with a single toast. An
     * empty email passes, and a non-empty one must satisfy isEmail.
     */
    private fun checkNotNullEdit(): Boolean {
        userName = findViewById<EditText>(R.id.user_name).text.toString().trim()
        if (userName.isEmpty()) {
            ToastUtils.showToast(this, getString(R.string.empty_name))
            return false
        }
        phoneNumber = findViewById<EditText>(R.id.phone_number).text.toString().trim()
        if (phoneNumber.isEmpty()) {
            ToastUtils.showToast(this, getString(R.string.empty_phone_number))
            return false
        }
        emailString = findViewById<EditText>(R.id.email).text.toString().trim()
        if (emailString.isNotEmpty() && !isEmail(emailString)) {
            ToastUtils.showToast(this, getString(R.string.error_email))
            return false
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard opened in onCreate whenever the screen leaves the foreground.
        hideSoftKeyboard(this)


    }

    override fun onBackPressed() {
        // Backing out still sends RESULT_OK with mContact, which is unchanged because save sets
        // its own result and finishes. This path is skipped with no action, since mContact was
        // never set.
        if (action != null) {
            val result = Intent()
            result.putExtra("contact", mContact)
            setResult(RESULT_OK, result)
        }
        super.onBackPressed()
    }
}
