/*
 * Lets the user choose a delivery date and time for an order, then hands the order to a payment
 * step. Construction inflates the dialog and limits the date picker to today through six days
 * ahead. It calls setHourInterval with the chosen day's WorkingHours entry at start and again on
 * every date change. setHourInterval fills the shared displayedTime map of hour to allowed minute
 * slots and reloads the TimePicker's inner hour NumberPicker with those hours; setMinuteInterval
 * does the same for minutes whenever the hour changes. The checkout listener maps both picker
 * indices back through the same sorted keys, stores the formatted time in order.deliveryDateTime
 * and creates a PaypalPayment.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.payments.PaypalPayment
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.WorkingHours

/**
 * The order receives the chosen time, progressDialog is shown during checkout, and workingHours is
 * indexed by Calendar.DAY_OF_WEEK minus one, so it needs an entry for each index from 0 to 6.
 */
class DateTimerPickerDialog (
    val order: Order,
    val progressDialog: Dialog,
    val workingHours: List<WorkingHours>
) {
    /**
     * The TimePicker's inner hour NumberPicker. It is assigned only on the open-day path of
     * setHourInterval, and the minute listener in setMinuteInterval reads it.
     */
    private lateinit var hour: NumberPicker
    /**
     * Maps an hour string such as "15" to the minute strings offered for it, such as ["00","30"].
     * setHourInterval rebuilds it for each selected day, and checkout reads it using the same
     * numeric key order.
     */
    private val displayedTime = HashMap<String, List<String>>()
    /**
     * Kept so dismissAlert can close the dialog from outside; it is assigned just before the
     * dialog is shown at the end of init.
     */
    private lateinit var datetimeAlert: Dialog
    /**
     * Becomes true only when dismissAlert closes the dialog.
     */
    private var forcedDismiss = false

    init {

        val inflater: LayoutInflater = App.instance.mainActivity.layoutInflater
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        val alertView = inflater.inflate(R.layout.datetimerpicker_layout, null)
        val dialogBuilder = AlertDialog.Builder(App.instance.mainActivity)
        dialogBuilder.setView(alertView)
        val alert = dialogBuilder.create()
        // The close button only dismisses the dialog; the order is left unchanged.
        alertView.findViewById<ImageView>(R.id.close_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alert.dismiss()
            }
        });
        val datePicker = alertView.findViewById<DatePicker>(R.id.date_picker)
        val timerPicker = alertView.findViewById<TimePicker>(R.id.time_picker)
        val checkoutButton = alertView.findViewById<Button>(R.id.checkout_btn)

        //set min and max date to date time picker
        val currentMin = Calendar.getInstance()
        // A separate instance so that moving it six days ahead does not alter the lower bound.
        val currentMax = Calendar.getInstance()
        //start at the current day and refresh the hour interval when the date changes
        datePicker.init(currentMin.get(Calendar.YEAR), currentMin.get(Calendar.MONTH), currentMin.get(Calendar.DAY_OF_MONTH)) { _, year, monthOfYear, dayOfMonth ->
            val current = Calendar.getInstance()
            current[Calendar.YEAR] = year
            current[Calendar.MONTH] = monthOfYear
            current[Calendar.DAY_OF_MONTH] = dayOfMonth

            // Calendar.SUNDAY is 1, so Sunday maps to index 0 and Saturday to index 6. The same
            // numbering is compared with workingHours.dayOfWeek inside setHourInterval.
            setHourInterval(timerPicker, workingHours.get(current.get(Calendar.DAY_OF_WEEK)-1), alertView)
        }
        currentMin[Calendar.HOUR] = 0
        currentMin[Calendar.MINUTE] = 0
        currentMin[Calendar.SECOND] = 0
        currentMin[Calendar.MILLISECOND] = 0
        // Set after init has registered the listener, so the listener does not need these limits
        // to exist.
        datePicker.minDate = currentMin.timeInMillis

        // Six days ahead plus today gives seven selectable days.
        currentMax.add(Calendar.DATE, 6);
        currentMax[Calendar.HOUR] = 0
        currentMax[Calendar.MINUTE] = 0
        currentMax[Calendar.SECOND] = 0
        currentMax[Calendar.MILLISECOND] = 0
        datePicker.maxDate = currentMax.timeInMillis

        //set the hour interval for today's working hours
        setHourInterval(timerPicker, workingHours[currentMin.get(Calendar.DAY_OF_WEEK)-1], alertView)

        // The closed label doubles as a state flag: setHourInterval makes it visible for a closed
        // day and for a day with no slots left, so this listener never reads an empty map.
        checkoutButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                progressDialog.show()
                val closedTv = alertView.findViewById<TextView>(R.id.closed)
                if(closedTv.visibility == View.VISIBLE) {
                    Toast.makeText(
                        App.instance.mainActivity,
                        App.instance.mainActivity.resources.getString(R.string.closed_facilities),
                        Toast.LENGTH_SHORT
                    ).show()
                    progressDialog.dismiss()
                } else {
                    // Sorted numerically because text order would put "10" before "9". The hour
                    // picker shows the keys in this order, so its index selects the same entry
                    // here.
                    val keys =
                        displayedTime.keys.toTypedArray().sortedWith { o1, o2 ->
                            Integer.parseInt(o1).compareTo(
                                Integer.parseInt(o2)
                            )
                        }.toTypedArray() //Sorted hours shown in the picker
                    // The inner pickers are found by their platform ids. Because displayedValues
                    // are set on them, their value is an index into the lists, not a clock value.
                    val minute = timerPicker.findViewById<NumberPicker>(
                        Resources.getSystem().getIdentifier("minute", "id", "android")
                    )
                    val hourNP = timerPicker.findViewById<NumberPicker>(
                        Resources.getSystem().getIdentifier("hour", "id", "android")
                    )
                    val currentCal = Calendar.getInstance()
                    // Example: with keys ["9","10","12"] and hourNP.value 2, the hour is 12.
                    val currentHour = Integer.parseInt(keys.get(hourNP.value))
                    // The minute index is looked up in that hour's slot list, so value 1 in
                    // ["00","30"] gives 30.
                    val currentMinute = Integer.parseInt(displayedTime.get(keys.get(hourNP.value))!!.get(minute.value))

                    // Only year, month, day, hour and minute are set; the other fields keep the
                    // values from getInstance.
                    currentCal.set(
                        datePicker.year, datePicker.month, datePicker.dayOfMonth, currentHour,
                        currentMinute
                    )

                    // 'Z' is a quoted literal, so the text is written in the device's default time
                    // zone. It uses the same pattern that setHourInterval parses.
                    val simpleDateFormat: SimpleDateFormat =
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    order.deliveryDateTime = simpleDateFormat.format(currentCal.time)

                    // Creating the payment object is the last step of checkout; the progress
                    // dialog is not dismissed on this path.
                    PaypalPayment(order)
                }
            }
        });

        val displayMetrics = DisplayMetrics()
        App.instance.mainActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The dialog takes 90% of the screen in each direction.
        val height = (displayMetrics.heightPixels * 0.90).toInt()
        val width = (displayMetrics.widthPixels * 0.90).toInt()
        datetimeAlert = alert
        datetimeAlert.show()
        // Set once shown, since showing lays the window out at its content's size.
        alert.window!!.setLayout(width, height)
    }

    //close the alert and flag it as a forced dismiss
    fun dismissAlert(){
        // The flag is set before dismissing, so it is already true when the dialog closes.
        forcedDismiss = true
        datetimeAlert.dismiss()
    }

    //set the interval of hours that the store is opened
    private fun setHourInterval(
        minuteAndHourTimePicker: TimePicker,
        workingHours: WorkingHours,
        alertDateTimerPicker: View
    ) {
        // In 24-hour mode the hour picker holds one entry per listed hour, which the index mapping
        // depends on.
        minuteAndHourTimePicker.setIs24HourView(true)
        // A closed day hides the picker and shows the label without touching displayedTime or the
        // pickers.
        if(workingHours.closed) {
            alertDateTimerPicker.findViewById<TextView>(R.id.closed).visibility = View.VISIBLE
            alertDateTimerPicker.findViewById<TimePicker>(R.id.time_picker).visibility =
                View.GONE
        } else {
            alertDateTimerPicker.findViewById<TextView>(R.id.closed).visibility = View.GONE
            alertDateTimerPicker.findViewById<TimePicker>(R.id.time_picker).visibility =
                View.VISIBLE
            // Reassigned on each call. The hour picker's values are then replaced with the keys of
            // displayedTime.
            hour = minuteAndHourTimePicker.findViewById<NumberPicker>(
                Resources.getSystem().getIdentifier("hour", "id", "android")
            )
            var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // Each boundary is optional and parsed with the checkout pattern. Only its hours and
            // minutes are used afterward.
            var morningOpening = workingHours.morningOpeningHours?.let { simpleDateFormat.parse(it) }
            if (morningOpening != null) {
                // Boundaries later than :50 move to the next whole hour, so 12:55 becomes 13:00.
                if(morningOpening.minutes > 50) {
                    morningOpening.hours = morningOpening.hours + 1
                    morningOpening.minutes = 0
                }
            }
            var morningClosing = workingHours.morningClosingHours?.let { simpleDateFormat.parse(it) }
            if (morningClosing != null) {
                if(morningClosing.minutes > 50) {
                    morningClosing.hours = morningClosing.hours + 1
                    morningClosing.minutes = 0
                }
            }
            var eveningOpening = workingHours.eveningOpeningHours?.let { simpleDateFormat.parse(it) }
            if (eveningOpening != null) {
                if(eveningOpening.minutes > 50) {
                    eveningOpening.hours = eveningOpening.hours + 1
                    eveningOpening.minutes = 0
                }
            }
            var eveningClosing = workingHours.eveningClosingHours?.let { simpleDateFormat.parse(it) }
            if (eveningClosing != null) {
                if(eveningClosing.minutes > 50) {
                    eveningClosing.hours = eveningClosing.hours + 1
                    eveningClosing.minutes = 0
                }
            }
            // Both values below are used only when the selected day is the current weekday.
            val todayDate = Calendar.getInstance()
            // The earliest slot is the next full hour. At 14:10 both 15:00 and 15:30 are offered
            // for hour 15; at 14:40 only 15:30 is.
            val dateHour = todayDate.get(Calendar.HOUR_OF_DAY) + 1
            // Minutes 0 to 29 keep the :00 slot of the first offered hour; 30 to 59 leave only
            // :30.
            val dateMinute = todayDate.get(Calendar.MINUTE)

            //only the hours of the selected day are shown
            displayedTime.clear()

            //date is morning and evening
            if(morningOpening != null && morningClosing != null) {
                //Morning starts today
                if (todayDate.get(Calendar.DAY_OF_WEEK) - 1 == workingHours.dayOfWeek && dateHour > morningOpening.hours) {
                    // Today, already past opening: the slots start at the next full hour. At 14:40
                    // with closing at 19:30, hour 15 gets ["30"], hours 16 to 18 get both slots,
                    // and hour 19 gets ["00"].
                    for (i in dateHour until morningClosing.hours) {
                        if (i == dateHour) {
                            if (dateMinute in 0..29) {
                                displayedTime.put(i.toString(), listOf("00", "30"))
                            } else {
                                displayedTime.put(i.toString(), listOf("30"))
                            }
                        } else {
                            displayedTime.put(i.toString(), listOf("00", "30"))
                        }
                    }
                    // A closing at :30 or later adds its hour with only :00, so 13:30 adds 13:00.
                    // This is skipped when the next hour is already past closing.
                    if (dateHour < morningClosing.hours) { //Closing hour interval
                        if (morningClosing.minutes >= 30) {
                            displayedTime.put(morningClosing.hours.toString(), listOf("00"))
                        }
                    }
                }
                //Morning starts in other date
                else {
                    // Another day, or today before the opening hour: the span runs from the
                    // opening hour. With 9:00 to 13:30 this gives hours 9 to 12 with both slots
                    // and hour 13 with "00".
                    for (i in morningOpening.hours until morningClosing.hours) {
                        // In the opening hour only the slots from the opening minute on, so 8:30
                        // offers 8:30 and 8:40 starts at 9:00.
                        val slots = listOf("00", "30").filter { i > morningOpening.hours || it.toInt() >= morningOpening.minutes }
                        if (slots.isNotEmpty()) displayedTime.put(i.toString(), slots)
                    }
                    // As above, the closing hour keeps only its :00 slot.
                    if (morningClosing.minutes >= 30) {
                        displayedTime.put(morningClosing.hours.toString(), listOf("00"))
                    }
                }
            }
            //date has morning opening but no morning closing
            else if(morningOpening != null) {
                //starts today after the opening hour
                if (todayDate.get(Calendar.DAY_OF_WEEK) - 1 == workingHours.dayOfWeek && dateHour > morningOpening.hours) {
                    // With no morning closing, the morning opening starts one continuous span that
                    // ends at eveningClosing. The non-null assertion throws if that is missing
                    // too.
                    for (i in dateHour until eveningClosing!!.hours) {
                        if (i == dateHour) {
                            if (dateMinute in 0..29) {
                                displayedTime.put(i.toString(), listOf("00", "30"))
                            } else {
                                displayedTime.put(i.toString(), listOf("30"))
                            }
                        } else {
                            displayedTime.put(i.toString(), listOf("00", "30"))
                        }
                    }
                    // The same closing-hour rule as the morning span, applied to the evening
                    // closing.
                    if (dateHour < eveningClosing.hours) {//Closing hour interval
                        if (eveningClosing.minutes >= 30) {
                            displayedTime.put(eveningClosing.hours.toString(), listOf("00"))
                        }
                    }
                }
                //Morning starts in other date
                else {
                    // From the opening hour, trimming the opening hour's slots by its minutes as
                    // in the morning case.
                    for (i in morningOpening.hours until eveningClosing!!.hours) {
                        val slots = listOf("00", "30").filter { i > morningOpening.hours || it.toInt() >= morningOpening.minutes }
                        if (slots.isNotEmpty()) displayedTime.put(i.toString(), slots)
                    }
                    // The closing hour keeps only :00 when the closing is at :30 or later.
                    if (eveningClosing.minutes >= 30) {
                        displayedTime.put(eveningClosing.hours.toString(), listOf("00"))
                    }
                }
            }
            //date has evening
            if(eveningOpening != null) {
                //starts today after the opening hour
                if (todayDate.get(Calendar.DAY_OF_WEEK) - 1 == workingHours.dayOfWeek && dateHour > eveningOpening.hours) {
                    // The evening block runs after the morning blocks and writes to the same map.
                    // An hour already added there has its slot list replaced by put.
                    for (i in dateHour until eveningClosing!!.hours) {
                        if (i == dateHour) {
                            if (dateMinute in 0..29) {
                                displayedTime.put(i.toString(), listOf("00", "30"))
                            } else {
                                displayedTime.put(i.toString(), listOf("30"))
                            }
                        } else {
                            displayedTime.put(i.toString(), listOf("00", "30"))
                        }
                    }
                    // The same closing-hour rule, skipped when the next full hour is already past
                    // closing.
                    if (dateHour < eveningClosing.hours) {//Closing hour interval
                        if (eveningClosing.minutes >= 30) {
                            displayedTime.put(eveningClosing.hours.toString(), listOf("00"))
                        }
                    }
                }
                //Evening starts in other date
                else {
                    // The opening minute filter means an opening at 18:40 starts at 19:00.
                    for (i in eveningOpening.hours until eveningClosing!!.hours) {
                        val slots = listOf("00", "30").filter { i > eveningOpening.hours || it.toInt() >= eveningOpening.minutes }
                        if (slots.isNotEmpty()) displayedTime.put(i.toString(), slots)
                    }
                    // The closing hour keeps only :00.
                    if (eveningClosing.minutes >= 30) {
                        displayedTime.put(eveningClosing.hours.toString(), listOf("00"))
                    }
                }
            }

            //no hours left to show, treat the date as closed
            if(displayedTime.isEmpty()) {
                // For example, when the selected day is today and all slots have passed, the day
                // is treated like a closed day.
                alertDateTimerPicker.findViewById<TextView>(R.id.closed).visibility = View.VISIBLE
                alertDateTimerPicker.findViewById<TimePicker>(R.id.time_picker).visibility = View.GONE
            } else {
                // Reverses any closed state left by an earlier date.
                alertDateTimerPicker.findViewById<TextView>(R.id.closed).visibility = View.GONE
                alertDateTimerPicker.findViewById<TimePicker>(R.id.time_picker).visibility = View.VISIBLE
                //clear the picker previous value
                hour.minValue = 0
                // The range is reduced to 0..0 first because NumberPicker rejects a
                // displayedValues array shorter than its current range, which happens when a day
                // has fewer hours than the one before.
                hour.maxValue = 0
                //Get the sorted array of hours
                val key = displayedTime.keys.toTypedArray().sortedWith { o1, o2 ->
                    Integer.parseInt(o1).compareTo(
                        Integer.parseInt(o2)
                    )
                }.toTypedArray()
                // Numeric key order, the same order checkout rebuilds, so picker indices match in
                // both places.
                hour.displayedValues = key
                hour.minValue = 0
                // The range covers exactly one index per displayed hour.
                hour.maxValue = key.size - 1
                //Set the default values
                hour.value = 0
                // The map is not empty here, so key[0] exists. Its minutes are loaded to match the
                // default hour index 0.
                setMinuteInterval(minuteAndHourTimePicker, displayedTime.get(key[0]!!)!!)

                // Replaces any earlier listener. Each new index loads the minute slots of the hour
                // it shows.
                hour.setOnValueChangedListener { picker, oldVal, newVal ->
                    setMinuteInterval(minuteAndHourTimePicker, displayedTime.get(key[newVal]!!)!!)
                }
            }
        }
    }

    /**
     * Loads the given minute strings into the TimePicker's inner minute picker and selects index
     * 0. If the platform id lookup finds no picker, the minutes are left as they are.
     */
    private fun setMinuteInterval(timepicker: TimePicker, minutes: List<String>) {
        val writableNumber: NumberFormat = DecimalFormat("00")
        val minute: NumberPicker? = timepicker.findViewById(
            Resources.getSystem().getIdentifier("minute", "id", "android")
        )
        if (minute != null) {
            // The range is reduced before displayedValues for the same reason as the hour picker.
            minute.minValue = 0
            minute.maxValue = 0
            val key = minutes.toTypedArray()
            // A list of one or two slots gives a range of 0..0 or 0..1.
            minute.displayedValues = key
            minute.minValue = 0
            minute.maxValue = minutes.size-1
            //Set the default values
            minute.value = 0
            // Any change of minute sets the hour picker to its current index again.
            minute.setOnValueChangedListener { picker, oldVal, newVal ->
                hour.value = hour.value
            }
        }
    }
}
