/*
 * Stand-in for anko-commons (org.jetbrains.anko), which no served registry has: only the member this app calls.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))
