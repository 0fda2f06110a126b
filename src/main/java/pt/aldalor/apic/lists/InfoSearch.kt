package pt.aldalor.apic.lists

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Normalizer
import pt.aldalor.apic.App
import pt.aldalor.apic.BuildConfig
import pt.aldalor.apic.MainActivity
import pt.aldalor.apic.R

/**
 * The info search of the main screen: asks for a text, finds it in the titles of the current
 * issuer's infos of every theme (ignoring case and accents, like the contacts filter) and lists the
 * matches in a dialog through SearchAdapter; a tap closes it and opens the item's detail.
 */
fun showInfoSearch(activity: MainActivity) {
    val input = EditText(activity)
    AlertDialog.Builder(activity).setTitle(R.string.search).setView(input)
        .setPositiveButton(R.string.search) { _, _ ->
            val text = plain(input.text.toString().trim())
            val found = BuildConfig.THEMES_ARRAY_NOT_PARSED.flatMap {
                App.instance.database.getInfoItemsFiltered(App.instance.backOffice.currentIssuer, "category", it, -1, "orderValue", true)
            }.filter { text.isNotEmpty() && plain(it.title ?: "").contains(text) }
            if (found.isEmpty()) {
                Toast.makeText(activity, R.string.no_results, Toast.LENGTH_SHORT).show()
            } else {
                val list = RecyclerView(activity)
                list.layoutManager = LinearLayoutManager(activity)
                val results = AlertDialog.Builder(activity).setTitle(R.string.search).setView(list)
                    .setNegativeButton(R.string.cancelar, null).create()
                list.adapter = SearchAdapter(found, results)
                results.show()
            }
        }
        .setNegativeButton(R.string.cancelar, null)
        .show()
}

private fun plain(text: String) =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()
