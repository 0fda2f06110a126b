/*
 * Builds and shows a dialog for adding a new address or editing the given one, all inside the
 * constructor, so creating an instance is what opens it. When address is non-null, the form is
 * filled from it and the button reads as an update. isPrimary tracks the primary toggle and is
 * copied into the address on confirm. An edit is sent to the backOffice and the dialog closes at
 * once. A new address is posted, then the user's address list is fetched again into
 * MainMenu.addressList before the dialog closes. Every dismissal, the close button included, ends
 * in chooseAddress on the main activity.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.main_menu.MainMenu
import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.services.Listener

class CreateOrEditAddressDialog(val address: Address?)
{
    /**
     * Starts from the stored flag, or false for a new address. The toggle changes it, and only the
     * confirm button writes it back to an address.
     */
    var isPrimary : Boolean = if(address!=null) address.isPrimary else false

    init
    {
        val inflater: LayoutInflater = App.instance.mainActivity.layoutInflater
        val alertView = inflater.inflate(R.layout.addoreditaddress_layout, null)

        val dialogBuilder = AlertDialog.Builder(App.instance.mainActivity)
        dialogBuilder.setView(alertView)

        val alert = dialogBuilder.create()
        alertView.findViewById<ImageView>(R.id.close_btn).setOnClickListener{
            alert.dismiss()
        }
        // The screen size is read here but applied only after show, at the end of the constructor.
        val displayMetrics = DisplayMetrics()
        val wm = App.instance.mainActivity.windowManager
        wm.defaultDisplay.getMetrics(displayMetrics)

        // Runs on every dismissal: the close button, a confirmed edit, or the end of a successful
        // add.
        alert.setOnDismissListener(object: DialogInterface.OnDismissListener{
            override fun onDismiss(dialog: DialogInterface?) {
                // Back to the list of addresses, to choose one.
                App.instance.mainActivity.chooseAddress()
            }

        })

        // Only the ticked state is set here. For a non-primary address the layout's own visibility
        // of the two icons stays as it is.
        if( isPrimary )
        {
            alertView.findViewById<ImageView>(R.id.primary_address_checked).visibility = View.VISIBLE
            alertView.findViewById<ImageView>(R.id.primary_address_unchecked).visibility = View.GONE
        }

        if( address != null )
        {
            alertView.findViewById<TextView>(R.id.add_address).text = App.instance.mainActivity.
                resources.getString(R.string.update_address)
            alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_id).setText(address.friendlyName)
            alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_postal_code).setText(address.postalCode)
            alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_street).setText(address.streetAddress)
            alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_district).setText(address.city)
        }

        alertView.findViewById<RelativeLayout>(R.id.primary_address_container).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Is null when MainMenu.addressList or its addresses are null.
                val primaryAddresses = MainMenu.addressList?.addresses?.filter { it.isPrimary }
                // Ticking is allowed only when the list is loaded and no stored address is
                // primary. Any other click unticks, including clicks while the list is null. So
                // for an address already stored as primary, the first click unticks it and a
                // second click leaves it unticked.
                if( !isPrimary && primaryAddresses!=null && primaryAddresses.isEmpty() ) {
                    alertView.findViewById<ImageView>(R.id.primary_address_checked).visibility =
                        View.VISIBLE
                    alertView.findViewById<ImageView>(R.id.primary_address_unchecked).visibility =
                        View.GONE
                    isPrimary = true
                }
                else
                {
                    alertView.findViewById<ImageView>(R.id.primary_address_checked).visibility =
                        View.GONE
                    alertView.findViewById<ImageView>(R.id.primary_address_unchecked).visibility =
                        View.VISIBLE
                    isPrimary = false
                }
            }

        })

        alertView.findViewById<TextView>(R.id.add_address).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if( address != null )
                {
                    // The passed Address object is changed in place before the request is sent, so
                    // anyone holding it sees the new values whatever the response is.
                    address.friendlyName = alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_id).text.toString()
                    address.postalCode = alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_postal_code).text.toString()
                    address.streetAddress = alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_street).text.toString()
                    address.city = alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_district).text.toString()
                    address.isPrimary = isPrimary

                    // The listener treats any non-null result as a failure and only shows a toast.
                    // The dialog is closed right after the call, without waiting for this
                    // response.
                    App.instance.backOffice.updateUserAddress(object: Listener<Any> {
                        override fun onResponse(result: Any?) {
                            if (result != null) {
                                Toast.makeText(
                                    App.instance.mainActivity,
                                    App.instance.mainActivity.resources.getString(R.string.not_possible_update_address),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }, address)
                    alert.dismiss()
                }
                else
                {
                    val addressToAdd = Address()
                    // The user id is -1 when no UserId_<iss> is stored.
                    addressToAdd.appUserId = App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)
                    addressToAdd.friendlyName = alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_id).text.toString()
                    addressToAdd.streetAddress = alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_street).text.toString()
                    addressToAdd.postalCode = alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_postal_code).text.toString()
                    addressToAdd.city = alertView.findViewById<EditText>(pt.aldalor.apic2020.R.id.address_district).text.toString()
                    addressToAdd.isPrimary = isPrimary

                    // Stays visible until the re-fetched list arrives, covering both network
                    // calls.
                    val progressDialog = Utils.progressDialog(App.instance.mainActivity)
                    progressDialog.show()

                    App.instance.backOffice.addUserAddress(object: Listener<Any> {
                        override fun onResponse(result: Any?) {
                            // The list is fetched again whatever addUserAddress returned, since
                            // its result is never checked.
                            App.instance.backOffice.getUserAddresses(object: Listener<Any> {
                                override fun onResponse(result: Any?) {
                                    // A result of "error" keeps the old list, and any other result
                                    // is cast to Addresses. Dismissing the dialog afterwards
                                    // triggers chooseAddress, which then sees the refreshed list.
                                    if( result != "error" )
                                        MainMenu.addressList = result as Addresses
                                    progressDialog.dismiss()
                                    alert.dismiss()
                                }
                            }, App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1))

                        }
                    }, addressToAdd)

                }
            }
        })
        // The dialog is shown only after every listener has been set.
        alert.show()
        // The dialog takes 90% of each screen dimension, so a 1080x1920 screen gives 972x1728.
        // Set once shown, since showing lays the window out at its content's size.
        alert.window!!.setLayout((displayMetrics.widthPixels*0.9).toInt(),
            (displayMetrics.heightPixels*0.9).toInt())
    }
}
