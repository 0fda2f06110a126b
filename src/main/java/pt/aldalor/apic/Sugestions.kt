/*
 * Shows a suggestion form and turns it into an email. The name field is prefilled from preferences
 * saved for the current issuer. Submitting both fields builds a mailto intent and opens an app
 * chooser with request code 321. When that chooser returns, onActivityResult closes the screen.
 */
package pt.aldalor.apic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment

class Sugestions : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.sugestions, container, false)

        val title = getString(R.string.sugestoes_label)
        Utils.navigationBar(rootView, title, activity!!)

        rootView.findViewById<View>(R.id.submit).setOnClickListener {
            submitForm(rootView)
        }

        //set name (if available)
        val pref = App.instance.preferences
        // The key is "Username_" plus the current issuer, so each issuer keeps its own saved name.
        // The empty default leaves the field blank when none is stored.
        if(pref.getString("Username_" + App.instance.backOffice.currentIssuer, "") != "")
            rootView.findViewById<EditText>(R.id.nomeEdit).setText(pref.getString("Username_" + App.instance.backOffice.currentIssuer, ""))

        return rootView
    }

    private fun submitForm(v: View) {
        val nome = v.findViewById<EditText>(R.id.nomeEdit).text.toString()
        val sug = v.findViewById<EditText>(R.id.sugestaoEdit).text.toString()

        // Both fields must be non-empty, otherwise only a toast is shown and no email is prepared.
        if (nome.isNotEmpty() && sug.isNotEmpty()) {
            val message = "Nome: $nome" + "\n\nSugestão: $sug"
            // The recipient is read per issuer under "PARAMS_EMAILPARAM_", falling back to the
            // fixed address when no value is stored.
            val paramsEmailParam = App.instance.preferences.getString("PARAMS_EMAILPARAM_" + App.instance.backOffice.currentIssuer, "suggestions@mail.example")!!

            val email = Intent(Intent.ACTION_SENDTO)
            email.type = "text/plain"
            email.putExtra(Intent.EXTRA_SUBJECT, "Sugestão ${getString(R.string.app_name)}")
            email.putExtra(Intent.EXTRA_TEXT, message)
            email.data = Uri.parse("mailto:$paramsEmailParam")

            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0) //hide keyboard after submiting

            // returning from the chooser is handled in onActivityResult
            startActivityForResult(Intent.createChooser(email, "Enviar Email"), 321)

        } else {
            Toast.makeText(activity, getString(R.string.fill_form), Toast.LENGTH_SHORT).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.e("result", "$requestCode, $resultCode")
        // 321 matches the code used in submitForm. Any result code, including a cancelled chooser,
        // leads to a back press, so the form closes whether or not an email was sent.
        if (requestCode == 321) {
            activity!!.onBackPressed()
        }
    }
}
