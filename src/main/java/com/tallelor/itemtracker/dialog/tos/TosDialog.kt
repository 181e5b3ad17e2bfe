/*
 * Presents a non-cancelable Terms of Service dialog whose accept button works only while its
 * checkbox is ticked. Accepting saves the acceptance locally under the current account name and
 * dismisses the dialog. onDismiss then calls the optional listener from setOnDismissListener,
 * queues the job that reports acceptance to the server, and restarts the app at LaunchActivity in
 * a fresh task. The host context is held from onAttach to onDetach, and tosPreference is injected
 * in onCreateView.
 */
package com.tallelor.itemtracker.dialog.tos

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.lb.auto_fit_textview.AutoResizeTextView
import com.tallelor.common.DaggerAndroid
import com.tallelor.common.Log
import com.tallelor.itemtracker.R
import com.tallelor.itemtracker.activity.LaunchActivity
import com.tallelor.trackr.TrackrUser
import com.tallelor.trackr.data.preferences.TosPreference

import java.lang.ref.WeakReference

import javax.inject.Inject

class TosDialog : AppCompatDialogFragment() {
    private var accepted = false
    /**
     * The context is held weakly so the fragment does not keep its host alive. onDetach clears it,
     * and onDismiss checks for null to tell whether the fragment is still attached.
     */
    private var contextReference: WeakReference<Context>? = null
    private var onDismissListener: DialogInterface.OnDismissListener? = null
    @Inject
    lateinit var tosPreference: TosPreference

    override fun onAttach(context: Context) {
        super.onAttach(context)
        contextReference = WeakReference(context)
    }

    override fun onDetach() {
        super.onDetach()
        contextReference = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Injection happens here, before any click can reach tosPreference.
        DaggerAndroid.inject(this)
        return inflater.inflate(R.layout.dialog_tos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The accept button starts disabled and tinted as inactive until the checkbox is ticked.
        toggleTosButton(false, view.context)

        // Hide the dialog title
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Make the background transparent so that the view beneath is visible through
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requireView().findViewById<AppCompatCheckBox>(R.id.dialog_tos_checkbox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                toggleTosButton(isChecked, buttonView.context)
            }
        })

        requireView().findViewById<AppCompatButton>(R.id.dialogFrag_button_accept_tos).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val user = TrackrUser.getCurrentUser(context)
                if (user != null) {
                    val phEmail = user.name
                    // The acceptance is stored with the current time under the account name, the
                    // same key the checks and jobs read. The server is told later, from onDismiss.
                    tosPreference.setUserWhoAcceptedTos(phEmail, System.currentTimeMillis())
                }
                dismiss()
            }
        })

        // The dialog and the fragment are both made non-cancelable, and touches outside are
        // ignored, so neither back nor an outside tap closes it. Within this class, the accept
        // button's dismiss() is the way out.
        dialog!!.setCancelable(false)
        isCancelable = false
        dialog!!.setCanceledOnTouchOutside(false)
    }

    override fun onResume() {
        super.onResume()
        setLayoutAttributes()
        accepted = false
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (onDismissListener != null) {
            onDismissListener!!.onDismiss(dialog)
        }

        val contextSafe = contextReference
        if (contextSafe != null) {
            // This queues the server post and restarts LaunchActivity. CLEAR_TASK with NEW_TASK
            // removes every activity in the current task, so the launch screen becomes its root.
            TosUserAcceptedJob.schedule()
            val intent = Intent(contextSafe.get(), LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        super.onDismiss(dialog)
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) {
        this.onDismissListener = listener
    }

    private fun setLayoutAttributes() {
        val window = dialog!!.window
        val layoutParams = window!!.attributes
        // The width is set to 90% of the screen, so 1080 px gives 972 px. It is reapplied on every
        // resume.
        layoutParams.width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        window.attributes = layoutParams
    }

    private fun toggleTosButton(enable: Boolean, context: Context) {
        // The enabled state uses the soft green tint and the disabled state the semitransparent
        // one.
        val color = if (enable) R.color.soft_green else R.color.silver_tree_semitransparent
        val buttonTint = ColorStateList.valueOf(ContextCompat.getColor(context, color))
        ViewCompat.setBackgroundTintList(requireView().findViewById<AppCompatButton>(R.id.dialogFrag_button_accept_tos), buttonTint)
        val btn = requireView().findViewById<AppCompatButton>(R.id.dialogFrag_button_accept_tos)
        btn.isEnabled = enable
        btn.isClickable = enable
        val textView = requireView().findViewById<AutoResizeTextView>(R.id.view4)
        // This lets links in the terms text respond to taps. It is set again on every toggle.
        textView.setMovementMethod(LinkMovementMethod.getInstance())
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Committing after the state has been saved throws, so that case is only logged
        try {
            // When the commit throws, the dialog is simply not shown and the caller gets no
            // signal.
            val ft: FragmentTransaction? = manager?.beginTransaction()
            ft?.add(this, tag);
            ft?.commit();
        } catch (ex: IllegalStateException) {
            Log.w(TosDialog::class.java.simpleName, "Exception occurred when attempting to show dialog", ex)
        }
    }
}
