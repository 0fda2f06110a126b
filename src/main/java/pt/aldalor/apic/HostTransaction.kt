package pt.aldalor.apic

import androidx.fragment.app.Fragment

/**
 * Pushes next on the main container of whichever main activity hosts current. Both activities
 * keep the same container, back stack and bar rules in their own performTransaction.
 */
fun hostTransaction(current: Fragment, next: Fragment) {
    when (val host = current.activity) {
        is MainActivity -> host.performTransaction(next)
        is ChildEventMainActivity -> host.performTransaction(next)
    }
}
