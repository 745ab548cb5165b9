package com.obleno.obfuscated.interactive

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.LinearLayout
import com.obleno.interactivead.internal.model.InAppNotificationParams
import java.lang.ref.WeakReference

/**
 * The in-app notification: the params' title and text with one button per params button. A press
 * tells the owner the button's position and id, then closes the dialog; closing it with back or
 * a touch outside tells the owner it was dismissed.
 */
internal class InAppNotificationDialog(activity: Activity, params: InAppNotificationParams) {

    interface DialogOwner {
        fun onDisplayed()
        fun onButtonClicked(index: Int, buttonId: Int)
        fun onDismissed()
    }

    var ownerRef: WeakReference<DialogOwner>? = null

    private val buttons = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    private val dialog = AlertDialog.Builder(activity)
        .setTitle(params.title)
        .setMessage(params.text)
        .setView(buttons)
        .setOnCancelListener { ownerRef?.get()?.onDismissed() }
        .create()

    init {
        params.buttons?.forEachIndexed { index, button ->
            buttons.addView(Button(activity).apply {
                text = button.title
                setOnClickListener {
                    ownerRef?.get()?.onButtonClicked(index, button.id)
                    dialog.dismiss()
                }
            })
        }
    }

    fun show() {
        dialog.show()
        ownerRef?.get()?.onDisplayed()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
