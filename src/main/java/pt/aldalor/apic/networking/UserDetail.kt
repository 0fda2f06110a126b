package pt.aldalor.apic.networking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.apic.R
import pt.aldalor.apic.Utils

/**
 * The profile of one attendee, opened from the networking list with the arguments "nome",
 * "empresa", "cargo", "foto", "email" and "telefone". Empty fields are hidden; the e-mail and the
 * phone are links to the mail and phone apps.
 */
class UserDetail : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.networking_user_detail, container, false)
        Utils.navigationBar(rootView, getString(R.string.perfil), requireActivity())
        val args = requireArguments()

        Glide.with(this)
                .load(args.getString("foto"))
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.login_template))
                .into(rootView.findViewById<ImageView>(R.id.userphoto))

        for ((id, key) in listOf(R.id.username to "nome", R.id.company to "empresa", R.id.role to "cargo",
                R.id.email to "email", R.id.phoneNumber to "telefone")) {
            val field = rootView.findViewById<TextView>(id)
            val value = args.getString(key)
            if (value.isNullOrEmpty()) field.visibility = View.GONE else field.text = value
        }
        return rootView
    }
}
