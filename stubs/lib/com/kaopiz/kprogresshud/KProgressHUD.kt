// Stand-in for com.kaopiz.kprogresshud.KProgressHUD (KProgressHUD): a small dialog with a spinner and a
// label. Only the spinning style exists.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(private val context: Context) {
    enum class Style { SPIN_INDETERMINATE }

    private var label: String? = null
    private var cancellable = true
    private var dialog: Dialog? = null

    fun setStyle(style: Style): KProgressHUD = this

    /**
     * KProgressHUD updates the label of a HUD that is already shown; here a new label appears only
     * at the next show() after dismiss().
     */
    fun setLabel(label: String?): KProgressHUD {
        this.label = label
        return this
    }

    fun setCancellable(isCancellable: Boolean): KProgressHUD {
        cancellable = isCancellable
        dialog?.setCancelable(isCancellable)
        return this
    }

    fun show(): KProgressHUD {
        if (isShowing()) return this
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(Color.argb(204, 0, 0, 0))
                cornerRadius = padding / 2f
            }
            addView(ProgressBar(context))
            if (!label.isNullOrEmpty()) {
                addView(TextView(context).apply {
                    text = label
                    setTextColor(Color.WHITE)
                    setPadding(0, padding / 2, 0, 0)
                })
            }
        }
        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(box)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(cancellable)
            show()
        }
        return this
    }

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        @JvmStatic
        fun create(context: Context): KProgressHUD = KProgressHUD(context)
    }
}
