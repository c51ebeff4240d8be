/*
 * Shows one contact, received as the serialized "contact" extra, in four labelled text fields
 * built from format strings, and offers three actions: call it through PstnOutGoingActivity, edit
 * it through AddContactActivity, or go back. Editing is started for a result, and a returned
 * Contact refills the fields and replaces mContact, so later calls and edits use the updated data.
 */
package org.linphone.innotrik

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import kotlinx.android.synthetic.main.activity_contact_detail.*
import org.linphone.PstnOutGoingActivity
import org.linphone.R
import org.linphone.db.Contact

class ContactDetailActivity : AppCompatActivity() {
    /**
     * Read in onCreate before initListener, because the click listeners use it; the cast throws if
     * the extra is missing or not a Contact.
     */
    lateinit var mContact: Contact
    /**
     * Request code that onActivityResult checks to recognise results from the edit screen.
     */
    private val request_update_contact = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // window.statusBarColor exists only from Lollipop on, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.color0294FF)
        }
        setContentView(R.layout.activity_contact_detail)
        mContact = intent.getSerializableExtra("contact") as Contact
        contact_name.text = String.format(getString(R.string.contact_name), mContact.userName)
        contact_phone.text = String.format(
            getString(R.string.contact_phone),
            mContact.phoneNumber
        )
        contact_company.text = String.format(
            getString(R.string.contact_company),
            mContact.company
        )
        contact_email.text = String.format(getString(R.string.contact_email), mContact.email)
        settings_name.text = getString(R.string.contact_detail)
        initListener()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        // After onBackPressed the home item still goes on to the superclass handler.
        return super.onOptionsItemSelected(item)
    }
    private fun initListener() {
        dialer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent: Intent = Intent()
                intent.setClass(this@ContactDetailActivity, PstnOutGoingActivity::class.java)
                intent.putExtra("phoneNumber", mContact.phoneNumber)
                intent.putExtra("userName", mContact.userName)
                intent.putExtra("callStatus", "1")
                intent.putExtra("isContact", "1")
                startActivity(intent)
                // Finishing takes this screen off the back stack, so leaving the call screen does
                // not return here.
                finish()
            }
        })
        update_contact.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent: Intent = Intent()
                intent.setClass(this@ContactDetailActivity, AddContactActivity::class.java)
                intent.action = "update.contact.action"
                intent.putExtra("contact", mContact)
                // The result comes back in onActivityResult under request_update_contact.
                startActivityForResult(intent, request_update_contact)
            }
        })

        settings_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Results with any other request code are ignored.
            requestCode == request_update_contact -> {
                // No contact comes back when the update screen is left without saving
                val contact = data?.getSerializableExtra("contact") as? Contact ?: return
                contact_name.text = String.format(getString(R.string.contact_name), contact.userName)
                contact_phone.text = String.format(getString(R.string.contact_phone), contact.phoneNumber)
                contact_company.text = String.format(getString(R.string.contact_company), contact.company)
                contact_email.text = String.format(getString(R.string.contact_email), contact.email)
                // Replaced only after the fields are refreshed, so a returned contact becomes the
                // one used by the next call or edit.
                mContact = contact
            }
        }
    }
}
