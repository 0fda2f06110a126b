package pt.aldalor.apic.user_profile

import android.annotation.SuppressLint
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Shows the password in clear text while the eye icon is held down, and hides it again when the
 * finger lifts or the touch is cancelled. The cursor stays at the end of the text.
 */
class PasswordToggleListener(private val password: EditText) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> password.transformationMethod = null
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                password.transformationMethod = PasswordTransformationMethod.getInstance()
            else -> return true
        }
        password.setSelection(password.text.length)
        return true
    }
}
