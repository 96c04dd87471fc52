/*
 * Small helpers for the screens: a toolbar title, row inflation, long toasts and the device's
 * Android ID.
 */
package mx.pririzo.televisa.extensions

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import mx.pririzo.televisa.R

fun Toolbar.initMToolbar() = apply { setTitle(R.string.app_name) }

/**
 * With attachToRoot false, the parent only supplies layout params and the caller adds the view
 * itself.
 */
fun ViewGroup.inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)

fun Context.toast(message: String?) {
    Toast.makeText(this, message ?: getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
}

fun ContentResolver.deviceId(): String = Settings.Secure.getString(this, Settings.Secure.ANDROID_ID)
