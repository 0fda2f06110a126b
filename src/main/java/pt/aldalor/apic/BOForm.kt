/*
 * Builds a quiz form from the current issuer's "Quiz" info items, collects the user's answers and
 * posts them as one formatted string. onCreateView loads the items sorted by "orderValue" and
 * hands each one to addNewQuestion, which picks a builder by the item's sub-category title. Each
 * builder attaches listeners that write into the shared `answers` map, keyed by item id. The
 * submit handler then walks every item in "orderValue" order and serializes it. `answers` is
 * created in onCreateView, so it must run before any listener or the submit button fires.
 */
package pt.aldalor.apic

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import pt.aldalor.apic.Utils.getValueFrom
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener

class BOForm : Fragment() {

    /**
     * Filled only by the submit handler. It is reset before each build so that a retry after an
     * error does not append to the previous payload.
     */
    private var answersToSend: String = ""
    /**
     * Maps question id to the current answer: "1".."4" for smiles, the option or trimmed free text
     * for single choice, ";"-joined options for multiple choice, and trimmed text for text
     * questions. A missing key means the question is unanswered.
     */
    private var answers: MutableMap<Int, String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.bo_form, container, false)!!

        // Needs an "INFO_THEME" string argument; without it the `!!` throws.
        val title = arguments!!.getString("INFO_THEME")!!
        Utils.navigationBar(view, title, activity!!)

        // A fresh map for each created view, so answers from an earlier view do not carry over.
        answers = HashMap()
        answersToSend = ""

        val containerLinear = view.findViewById<LinearLayout>(R.id.container)

        // The current event's items ordered by "orderValue".
        val questions = App.instance.database.getInfoItemsFiltered(App.instance.backOffice.currentIssuer, "category", "Quiz", -1, "orderValue", true)

        // Each question is inserted at the top of the container, so add them in reverse order
        questions.reverse()

        // Items with no sub-category, or with an unmatched type, get no view. They are still
        // serialized with DEFAULT on submit.
        for (question in questions){
            addNewQuestion(inflater = inflater, containerLinear = containerLinear, question = question)
        }


        view.findViewById<View>(R.id.submit).setOnClickListener {

            // At least one answered question is needed before anything is posted.
            if (answers!!.isNotEmpty()) {
                // Disabled so repeated taps cannot post twice while the request is pending. It is
                // re-enabled only if the fragment is still added when the reply arrives.
                it.isEnabled = false
                val dialog = ProgressDialog(activity)
                dialog.isIndeterminate = true
                // Cancelling the wait dialog leaves the screen.
                dialog.setOnCancelListener { activity!!.onBackPressed() }
                dialog.show()
                dialog.setContentView(R.layout.wait)

                answersToSend = ""
                // Reads the list, reversed for display, backwards: "orderValue" order on every
                // submit.
                for (question in questions.asReversed()) {
                    // An answered item becomes "<p>" + question + SEPARATOR + answer + SEPARATOR +
                    // "</p>", e.g. "<p>Idade[WIT]30[WIT]</p>". An unanswered one becomes "<p>" +
                    // question + SEPARATOR + DEFAULT + "</p>", without the second separator.
                    answersToSend +=
                            if (answers!!.containsKey(question.id))
                                "<p>" + Utils.getValueFrom(question.optionsStored, "Question") + SEPARATOR + answers!![question.id] + SEPARATOR + "</p>"
                            else
                                "<p>" + Utils.getValueFrom(question.optionsStored, "Question") + SEPARATOR + DEFAULT + "</p>"

                }

                if (answersToSend.endsWith(SEPARATOR))
                    answersToSend = answersToSend.substring(0, answersToSend.lastIndexOf(SEPARATOR))

                // In this callback a null response counts as success and any non-null value as
                // failure.
                App.instance.backOffice.postInfo("Resp_Questionario", answersToSend, object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The reply can arrive after the fragment is detached. Touching
                        // `activity!!` or getString then would throw, so the whole reaction is
                        // skipped.
                        if (isAdded) {
                            it.isEnabled = true
                            dialog.dismiss()
                            if (response == null) {
                                AlertDialog.Builder(activity!!)
                                        .setOnCancelListener {
                                            // Same detachment guard, because the dialog can
                                            // outlive the fragment.
                                            if (isAdded)
                                                activity!!.onBackPressed()
                                        }
                                        .setMessage(getString(R.string.avaliacao_success))
                                        .show()

                            } else
                                Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } else
                Toast.makeText(activity, getString(R.string.minimum_questions), Toast.LENGTH_SHORT).show()
        }


        return view
    }

    /**
     * Matches the sub-category title against each AVAL_TYPES value string. Each view is inserted
     * at index 0, which is why the caller feeds the items in reverse.
     */
    private fun addNewQuestion(inflater: LayoutInflater, containerLinear: LinearLayout, question: InfoItem) {

        val subCategory = question.subCategoryItem ?: return

        if (subCategory.title == AVAL_TYPES.SMILES.toString()){
            containerLinear.addView(createSmilesQuestion(inflater = inflater, question = question), 0)
        }else if (subCategory.title == AVAL_TYPES.TEXT.toString()){
            containerLinear.addView(createTextQuestion(inflater = inflater, question = question), 0)
        }else if (subCategory.title == AVAL_TYPES.SINGLE_CHOICE.toString()){
            containerLinear.addView(createSingleChoiceQuestion(inflater = inflater, question = question), 0)
        }else if (subCategory.title == AVAL_TYPES.MULTIPLE_CHOICE.toString()){
            containerLinear.addView(createMultipleChoiceQuestion(inflater = inflater, question = question), 0)
        }
    }

    /**
     * Builds a radio list from the ";"-separated "Answers" value, plus an optional free-text
     * "Other" choice.
     */
    private fun createSingleChoiceQuestion(inflater: LayoutInflater, question: InfoItem) : View {
        val view = inflater.inflate(R.layout.bo_form_single_choice_question, null)

        (view.findViewById<TextView>(R.id.title)).text = getValueFrom(question.optionsStored, "Question")

        // "Answers" must be present, or the `!!` throws. For example, "Sim;Não" is reversed to
        // [Não, Sim], and inserting each at index 0 shows Sim and then Não, as stored.
        val options = getValueFrom(question.optionsStored, "Answers")!!.split(SEMICOLON).toMutableList()

        options.reverse()

        for (option in options) {
            val radio = inflater.inflate(R.layout.bo_form_radio_button, null) as RadioButton
            radio.tag = option
            radio.text = option
            radio.setOnClickListener {
                // Picking a listed option stores its text, locks the free-text field and hides the
                // keyboard.
                if (it.id != view.findViewById<View>(R.id.radio_other).id) {
                    answers!![question.id] = radio.tag as String
                    view.findViewById<View>(R.id.other).isEnabled = false

                    val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view.findViewById<View>(R.id.other).windowToken, 0)
                }
            }

            (view.findViewById<ViewGroup>(R.id.radio_group)).addView(radio, 0)
        }
        val other = view.findViewById<RadioButton>(R.id.radio_other)
        // Only when the item has an "Other" key are the extra radio and its text field shown and
        // wired up.
        val valOther = getValueFrom(question.optionsStored, "Other")
        if (valOther != null){
            other.visibility = View.VISIBLE
            other.text = valOther
            other.setOnClickListener {
                view.findViewById<View>(R.id.other).isEnabled = true
                // Clearing the text fires the watcher below with empty input. That removes any
                // listed option stored earlier, so choosing "Other" starts the question
                // unanswered.
                view.findViewById<EditText>(R.id.other).setText("")
                view.findViewById<View>(R.id.other).requestFocus()
            }
            view.findViewById<View>(R.id.other).visibility = View.VISIBLE
            view.findViewById<EditText>(R.id.other).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    // Trimming drops every character up to ' ', spaces and control characters
                    // alike. Blank input removes the answer, so whitespace alone counts as
                    // unanswered.
                    if (view.findViewById<EditText>(R.id.other).text.toString().trim { it <= ' ' }.isNotEmpty()) {
                        answers!![question.id] = view.findViewById<EditText>(R.id.other).text.toString().trim { it <= ' ' }
                    }else{
                        if (answers!!.containsKey(question.id))
                            answers!!.remove(question.id)
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            })
        } else {
            other.visibility = View.GONE
            view.findViewById<View>(R.id.other).visibility = View.GONE

        }

        return view
    }

    /**
     * Builds one checkbox per ";"-separated "Answers" entry. The list is reversed and each box
     * inserted at index 0, so the boxes show in stored order.
     */
    private fun createMultipleChoiceQuestion(inflater: LayoutInflater, question: InfoItem) : View {
        val view = inflater.inflate(R.layout.bo_form_multiple_choice_question, null)

        (view.findViewById<TextView>(R.id.title)).text = getValueFrom(question.optionsStored, "Question")

        val options = getValueFrom(question.optionsStored, "Answers")!!.split(SEMICOLON).toMutableList()

        options.reverse()

        for (option in options) {
            val box = inflater.inflate(R.layout.bo_form_check_box, null) as CheckBox
            box.tag = option
            box.text = option
            box.typeface = ResourcesCompat.getFont(context!!, R.font.museo_300)
            // Toggles this option in a ";"-joined answer, comparing whole options. For example,
            // "A;B" becomes "A" when B is unticked. The entry is removed once it becomes empty.
            box.setOnClickListener {
                if (answers!!.containsKey(question.id)){
                    // Options are compared whole after splitting, so "A" does not match inside
                    // "AB".
                    if (!answers!![question.id]!!.split(SEMICOLON).contains(box.tag as String)){
                        answers!![question.id] = (answers!![question.id] + SEMICOLON + box.tag)
                    } else {
                        val newAnswer = (answers!![question.id]!!.split(SEMICOLON) - (box.tag as String)).joinToString(SEMICOLON)

                        if (newAnswer.isEmpty())
                            answers!!.remove(question.id)
                        else
                            answers!![question.id] = newAnswer
                    }
                } else {
                    answers!![question.id] = box.tag as String
                }
            }

            (view.findViewById<ViewGroup>(R.id.check_group)).addView(box, 0)
        }

        return view
    }

    /**
     * Free-text question whose trimmed, non-blank text is the answer. Clearing the field removes
     * the answer.
     */
    private fun createTextQuestion(inflater: LayoutInflater, question: InfoItem) : View{
        val view = inflater.inflate(R.layout.bo_form_text_question, null)!!

        (view.findViewById<TextView>(R.id.title)).text = getValueFrom(question.optionsStored, "Question")

        view.findViewById<EditText>(R.id.other).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                if (view.findViewById<EditText>(R.id.other).text.toString().trim { it <= ' ' }.isNotEmpty()) {
                    answers!![question.id] = view.findViewById<EditText>(R.id.other).text.toString().trim { it <= ' ' }
                }else{
                    if (answers!!.containsKey(question.id))
                        answers!!.remove(question.id)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        return view
    }

    /**
     * Expects ImageViews with ids smile_1..smile_4 and drawables named smile_N and smile_N_act,
     * all looked up by name at runtime. A missing id gives a null ImageView and a crash.
     */
    private fun createSmilesQuestion(inflater: LayoutInflater, question: InfoItem) : View{
        val smiles = inflater.inflate(R.layout.bo_form_smiles_question, null)

        (smiles.findViewById<TextView>(R.id.title)).text = getValueFrom(question.optionsStored, "Question")
        for (i in 1..4) {
            val smile = smiles.findViewById<ImageView>(resources.getIdentifier("smile_$i", "id", activity!!.packageName))
            smile.tag = "$i"
            smile.setOnClickListener {
                // Resets all four images first, so only the tapped one shows its active drawable.
                // A smile can be changed but never cleared.
                clearAllSmiles(smiles)
                smile.setImageResource(resources.getIdentifier("smile_" + i + "_act", "drawable", activity!!.packageName))
                // The stored answer is the smile's position, e.g. "3" for the third image.
                answers!![question.id] = smile.tag as String
            }
        }

        return smiles
    }

    /**
     * Puts each of the four smile images back to its plain smile_N drawable.
     */
    private fun clearAllSmiles(view: View){
        for (i in 1..4) {
            val smile = view.findViewById<ImageView>(resources.getIdentifier("smile_$i", "id", activity!!.packageName))
            smile.setImageResource(resources.getIdentifier("smile_$i", "drawable", activity!!.packageName))
        }
    }

    companion object {
        private const val SEMICOLON = ";"
        /**
         * Separates question text from answer inside each "<p>" block of the payload.
         */
        private const val SEPARATOR = "[WIT]"
        /**
         * Placeholder answer sent for questions left unanswered.
         */
        private const val DEFAULT = "(Não respondido)"
    }

    /**
     * toString returns the title stored in the backend, not the constant's name. SINGLE_CHOICE
     * maps to "SINGLECHOICE", so `name` cannot be used for the comparison.
     */
    enum class AVAL_TYPES(private val value: String){
        SMILES("SMILES"),
        TEXT("TEXT"),
        SINGLE_CHOICE("SINGLECHOICE"),
        MULTIPLE_CHOICE("MULTIPLECHOICE");

        override fun toString(): String {
            return value
        }
    }



}
