package pt.aldalor.apic

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Resources
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.GridView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.apic.lists.AddressAdapter
import pt.aldalor.apic.lists.EssencialAdapter
import pt.aldalor.apic.lists.small_rows_list.CardListFragment
import pt.aldalor.apic.lists.small_rows_list.CategoryListFragment
import pt.aldalor.apic.lists.small_rows_list.CreateOrEditAddressDialog
import pt.aldalor.apic.lists.small_rows_list.DateTimerPickerDialog
import pt.aldalor.apic.lists.small_rows_list.ProductDetailFragment
import pt.aldalor.apic.lists.small_rows_list.SearchFragment
import pt.aldalor.apic.lists.small_rows_list.SeeAllCategoriesFragment
import pt.aldalor.apic.main_menu.MainMenu
import pt.aldalor.apic.main_menu.More
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.WorkingHours
import pt.aldalor.backend.services.awaitAnswer
import pt.aldalor.backend.services.idleUntil

/** Jobs 45-54: the shop from MainActivity's bar, on the replacement's products, addresses, hours and orders. */
class ShopTest : AppTest() {

    @Before
    fun emptyBasket() {
        MainMenu.orderList.clear()
        MainMenu.subtotalPrice = 0F
    }

    private lateinit var main: MainActivity

    /** The screen that click puts on top. */
    private inline fun <reified T : Fragment> open(click: () -> Unit): T {
        val before = main.supportFragmentManager.findFragmentById(R.id.main_container)
        click()
        idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_container).let { it is T && it !== before } }
        return main.supportFragmentManager.findFragmentById(R.id.main_container) as T
    }

    private fun tab(id: Int) = main.findViewById<View>(id).performClick()

    /** The rows of a list once it holds some, laid out; the text of view id in each. */
    private fun rows(list: RecyclerView, id: Int): List<String> {
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 9000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    private fun dialogAfter(previous: AlertDialog?): AlertDialog {
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun click(dialog: AlertDialog, id: Int): AlertDialog {
        dialog.findViewById<View>(id).performClick()
        return dialogAfter(dialog)
    }

    private fun takeAway() = open<CardListFragment> { tab(R.id.line1_bt11) }.view!!.findViewById<RecyclerView>(R.id.card_list)

    private fun categories() = open<SeeAllCategoriesFragment> { tab(R.id.line1_bt10) }.view!!.findViewById<GridView>(R.id.categoryList)
        .also { grid -> idleUntil { grid.adapter.count > 0 } }

    private fun category(grid: GridView, position: Int) = grid.adapter.getView(position, null, grid).findViewById<View>(R.id.mood_container).performClick()

    /** Take-Away's first product (Sopa do dia, 2.5) ordered n times from its detail: the basket. */
    private fun basket(n: Int = 1): AlertDialog {
        val list = takeAway()
        rows(list, R.id.essencial_subtitle)
        val detail = open<ProductDetailFragment> { list.getChildAt(0).performClick() }.view!!
        repeat(n - 1) { detail.findViewById<View>(R.id.order_add_btn).performClick() }
        detail.findViewById<View>(R.id.finalize_order_btn).performClick()
        return dialogAfter(null)
    }

    private fun addressList(dialog: AlertDialog) = shadowOf(dialog).view as RecyclerView

    /** Ana's basket of one soup to the delivery time, her first address chosen. */
    private fun deliveryTime(): AlertDialog {
        main = launch()
        signIn("ana.sousa@example.pt", "ana-2019")
        val addresses = click(basket(), R.id.checkout_btn)
        rows(addressList(addresses), R.id.address_id)
        addressList(addresses).getChildAt(0).findViewById<View>(R.id.address_container).performClick()
        return click(dialogAfter(addresses), R.id.checkout_btn)
    }

    /** Moves the date picker daysAhead days on; the day of the week it shows. */
    private fun day(time: AlertDialog, daysAhead: Int): Int {
        val day = Calendar.getInstance().apply { add(Calendar.DATE, daysAhead) }
        time.findViewById<DatePicker>(R.id.date_picker).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        return day.get(Calendar.DAY_OF_WEEK)
    }

    private fun picker(time: AlertDialog, name: String) =
        time.findViewById<NumberPicker>(Resources.getSystem().getIdentifier(name, "id", "android")).displayedValues.toList()

    /** Job 45: the categories tab shows the grid and, above it, the category of today's highlight. */
    @Test
    fun categoriesTabShowsTheGridAndTodaysHighlights() {
        main = launch()
        val grid = categories()
        assertEquals(listOf("Menu", "Pratos do dia", "Livros"), (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.tag_name).text.toString() })
        val highlights = grid.rootView.findViewById<RecyclerView>(R.id.highlights_list)
        assertEquals(listOf("Pratos do dia"), rows(highlights, R.id.tag_name))
        assertEquals(View.VISIBLE, grid.rootView.findViewById<View>(R.id.highlights).visibility)
    }

    /** Job 46: the menu shows its sections with products, hides the empty ones. */
    @Test
    fun menuShowsOnlyItsSectionsWithProducts() {
        main = launch()
        val menu = open<CategoryListFragment> { category(categories(), 0) }.view!!
        assertEquals(listOf("Sopa do dia"), rows(menu.findViewById(R.id.list_category1), R.id.essencial_subtitle))
        assertEquals("Para começar", menu.findViewById<TextView>(R.id.category1).text)
        assertEquals(listOf("Bife da casa"), rows(menu.findViewById(R.id.list_category2), R.id.essencial_subtitle))
        assertEquals(View.GONE, menu.findViewById<View>(R.id.category_container3).visibility)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.category_container4).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.category_container5).visibility)
    }

    /** Job 47: the Take-Away tab lists the Take-Away products and keeps the bar; a category lists its own. */
    @Test
    fun takeAwayTabAndACategoryListTheirProducts() {
        server.state.products.first { it["name"].asString == "Mousse de chocolate" }.getAsJsonObject("productCategory").addProperty("title", "")
        main = launch()
        val list = takeAway()
        assertEquals(listOf("Sopa do dia", "Mousse de chocolate"), rows(list, R.id.essencial_subtitle))
        // A card bound again to a product with a category title shows the title row again
        val cards = list.adapter as EssencialAdapter
        val card = cards.onCreateViewHolder(list, 0).also { cards.onBindViewHolder(it, 1); cards.onBindViewHolder(it, 0) }
        assertEquals(View.VISIBLE, card.card_title.visibility)
        assertEquals(listOf("2.5€/un", "3.0€/un"), rows(list, R.id.essencial_price))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottom_navigation).visibility)
        val books = open<CardListFragment> { category(categories(), 2) }.view!!
        assertEquals(listOf("Manual de intervenção"), rows(books.findViewById(R.id.card_list), R.id.essencial_subtitle))
    }

    /** Job 48: a product's detail shows its name and tags; only a Take-Away product can be ordered. */
    @Test
    fun productDetailShowsTagsAndOrdersTakeAwayOnly() {
        main = launch()
        val list = takeAway()
        rows(list, R.id.essencial_subtitle)
        val soup = open<ProductDetailFragment> { list.getChildAt(0).performClick() }.view!!
        assertEquals("Sopa do dia", soup.findViewById<TextView>(R.id.title_main).text)
        val tags = soup.findViewById<android.view.ViewGroup>(R.id.tag_container)
        assertEquals(listOf("Para começar", "Take-Away"), (0 until tags.childCount).map { tags.getChildAt(it).findViewById<TextView>(R.id.tag_text).text })
        assertEquals(View.VISIBLE, soup.findViewById<View>(R.id.order_layout).visibility)
        assertEquals("1", soup.findViewById<TextView>(R.id.number_of_orders).text)
        val books = open<CardListFragment> { category(categories(), 2) }.view!!.findViewById<RecyclerView>(R.id.card_list)
        rows(books, R.id.essencial_subtitle)
        val book = open<ProductDetailFragment> { books.getChildAt(0).performClick() }.view!!
        assertEquals(View.GONE, book.findViewById<View>(R.id.order_layout).visibility)
    }

    /** Job 49: the search tab finds products; an empty query sends nothing (sent, it would match them all). */
    @Test
    fun searchFindsProductsAndAnEmptyQuerySendsNothing() {
        main = launch()
        val search = open<SearchFragment> { tab(R.id.line1_bt9) }.view!!
        val results = search.findViewById<RecyclerView>(R.id.search_list)
        search.findViewById<View>(R.id.search_btn).performClick()
        repeat(50) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(0, results.adapter!!.itemCount)
        search.findViewById<SearchView>(R.id.search_bar).setQuery("bacalhau", true)
        assertEquals(listOf("Bacalhau com natas"), rows(results, R.id.search_item_title))
        assertEquals(listOf("9.5€/un"), rows(results, R.id.search_item_price))
    }

    /** Job 50: quantities go in and out of the basket, the subtotal adds them up, and a signed-in user's basket comes back. */
    @Test
    fun basketKeepsQuantitiesAndSubtotalAndComesBack() {
        main = launch()
        signIn("ana.sousa@example.pt", "ana-2019")
        var basket = basket(2)
        assertEquals(listOf("2"), rows(basket.findViewById(R.id.order_container), R.id.product_n))
        assertEquals(listOf("5.0€"), rows(basket.findViewById(R.id.order_container), R.id.product_total_price))
        assertEquals(listOf("5.0€", "2.5€", "7.5€"), listOf(basket.text(R.id.subtotal_price), basket.text(R.id.delivery_fee_price), basket.text(R.id.total_price)))
        basket.dismiss()
        val list = open<CardListFragment> { main.onBackPressed() }.view!!.findViewById<RecyclerView>(R.id.card_list)
        open<ProductDetailFragment> { list.getChildAt(1).performClick() }.view!!.findViewById<View>(R.id.finalize_order_btn).performClick()
        basket = dialogAfter(basket)
        assertEquals(listOf("Sopa do dia", "Mousse de chocolate"), rows(basket.findViewById(R.id.order_container), R.id.product_name))
        assertEquals("8.0€", basket.text(R.id.subtotal_price))
        // A row opens its product at the basket's quantity; 0 takes it out.
        val soup = open<ProductDetailFragment> { basket.findViewById<RecyclerView>(R.id.order_container).getChildAt(0).findViewById<View>(R.id.orders).performClick() }.view!!
        assertEquals("2", soup.findViewById<TextView>(R.id.number_of_orders).text)
        repeat(2) { soup.findViewById<View>(R.id.order_remove_btn).performClick() }
        soup.findViewById<View>(R.id.finalize_order_btn).performClick()
        basket = dialogAfter(basket)
        assertEquals(listOf("Mousse de chocolate"), rows(basket.findViewById(R.id.order_container), R.id.product_name))
        assertEquals("3.0€", basket.text(R.id.subtotal_price))
        // Started again in the same process, MainActivity restores the saved basket once
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf(1 to "Mousse de chocolate"), MainMenu.orderList.map { it.first to it.second.name })
        assertEquals(3F, MainMenu.subtotalPrice)
    }

    /** Job 51: the replacement's addresses, one chosen for the basket, a new one added and one edited. */
    @Test
    fun addressesAreChosenAddedAndEdited() {
        main = launch()
        signIn("ana.sousa@example.pt", "ana-2019")
        var addresses = click(basket(), R.id.selected_address)
        val list = addressList(addresses)
        assertEquals(listOf("Casa", "Trabalho"), rows(list, R.id.address_id))
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { list.getChildAt(it).findViewById<View>(R.id.primary_address_label).visibility })
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { list.getChildAt(it).findViewById<View>(R.id.address_out_of_range).visibility })
        // A row bound again to another address shows only that address's marks
        val adapter = list.adapter as AddressAdapter
        val row = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(row, 0); adapter.onBindViewHolder(row, 1)
        assertEquals(listOf(View.GONE, View.GONE), listOf(row.primaryCheckmark.visibility, row.primary_address_label.visibility))
        adapter.onBindViewHolder(row, 0)
        assertEquals(View.GONE, row.outofrange.visibility)
        list.getChildAt(1).findViewById<View>(R.id.address_container).performClick()
        val basket = dialogAfter(addresses)
        assertEquals("Trabalho: Avenida Central, 200", basket.text(R.id.selected_address))
        val form = click(basket, R.id.add_address)
        form.findViewById<EditText>(R.id.address_id).setText("Escritório")
        form.findViewById<EditText>(R.id.address_street).setText("Rua Nova, 5")
        form.findViewById<EditText>(R.id.address_postal_code).setText("4100-200")
        form.findViewById<EditText>(R.id.address_district).setText("Porto")
        addresses = click(form, R.id.add_address)
        assertEquals(listOf("Casa", "Trabalho", "Escritório"), rows(addressList(addresses), R.id.address_id))
        addresses.dismiss()
        val edit = click(dialogAfter(addresses), R.id.edit_address)
        assertEquals("Avenida Central, 200", edit.findViewById<EditText>(R.id.address_street).text.toString())
        edit.findViewById<EditText>(R.id.address_district).setText("Oeiras")
        rows(addressList(click(edit, R.id.add_address)), R.id.address_id)
        assertEquals(listOf("Porto", "Oeiras", "Porto"), server.state.addresses.filter { it["appUserId"].asInt == 1 }.map { it["city"].asString })
    }

    /** Rule: an address can be made primary only while the user has no primary address. */
    @Test
    fun onlyAUserWithoutAPrimaryAddressCanMarkOne() {
        main = launch()
        for ((email, password, allowed) in listOf(Triple("ana.sousa@example.pt", "ana-2019", View.GONE), Triple("bruno.costa@example.pt", "bruno-2019", View.VISIBLE))) {
            signIn(email, password)
            main.chooseAddress()
            val addresses = dialogAfter(ShadowAlertDialog.getLatestAlertDialog())
            CreateOrEditAddressDialog(null)
            val form = dialogAfter(addresses)
            form.findViewById<View>(R.id.primary_address_container).performClick()
            assertEquals(allowed, form.findViewById<View>(R.id.primary_address_checked).visibility)
        }
    }

    /** Job 52 and the closed day: the slots of an open day in the replacement's hours; Sunday is closed and cannot be checked out. */
    @Test
    fun deliveryTimeOffersTheSlotsOfTheReplacementsHours() {
        val time = deliveryTime()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        assertEquals(Calendar.SUNDAY, day(time, (Calendar.SUNDAY - today + 7) % 7))
        assertEquals(View.VISIBLE, time.findViewById<View>(R.id.closed).visibility)
        time.findViewById<View>(R.id.checkout_btn).performClick()
        assertEquals(main.getString(R.string.closed_facilities), ShadowToast.getTextOfLatestToast())
        day(time, if (today == Calendar.SATURDAY) 2 else 1)
        assertEquals(View.GONE, time.findViewById<View>(R.id.closed).visibility)
        assertEquals(listOf("9", "10", "11", "12", "19", "20", "21", "22"), picker(time, "hour"))
        assertEquals(listOf("00", "30"), picker(time, "minute"))
    }

    /** Job 53: checkout asks PayPal for the order's total; the stand-in answers unpaid and no order is made. */
    @Test
    fun paymentIsAskedForAndTheOrderStaysUnpaid() {
        val time = deliveryTime()
        day(time, if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) 2 else 1)
        time.findViewById<View>(R.id.checkout_btn).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.payment_not_made) }
        assertEquals(listOf("No PayPal here: the payment of 5.0 is not made"), ShadowLog.getLogsForTag("PayPal").map { it.msg })
        assertEquals(2, server.state.orders.size)
    }

    /** Job 54: More's order history lists the replacement's orders; an order's detail shows its sums, and closing it goes back. */
    @Test
    fun orderHistoryShowsTheOrdersAndTheirDetail() {
        main = launch()
        signIn("ana.sousa@example.pt", "ana-2019")
        // More is joined to the bar by issue 9; pushed here the way its bar item does.
        open<More> { main.performTransaction(More()) }.view!!.findViewById<View>(R.id.order_history_btn).performClick()
        val history = dialogAfter(null)
        val orders = history.findViewById<RecyclerView>(R.id.order_container)
        assertEquals(listOf("10/04/2019 12:00", "11/04/2019 09:00"), rows(orders, R.id.orderhistory_date))
        assertEquals(listOf(main.getString(R.string.delivery_domicilio), main.getString(R.string.delivery_balcao)), rows(orders, R.id.orderhistory_deliverymethod))
        assertEquals(listOf("19.5€", "25.0€"), rows(orders, R.id.orderhistory_total))
        orders.getChildAt(0).findViewById<View>(R.id.orders).performClick()
        val detail = dialogAfter(history)
        assertEquals(listOf("Bife da casa", "Mousse de chocolate"), rows(detail.findViewById(R.id.order_container), R.id.product_name))
        assertEquals(listOf("17.0€", "2.5€", "19.5€", "Sem cebola"), listOf(R.id.subtotal_price, R.id.delivery_fee_price, R.id.total_price, R.id.additional_notes).map { detail.text(it) })
        assertEquals(2, rows(click(detail, R.id.close_btn).findViewById(R.id.order_container), R.id.orderhistory_date).size)
    }

    /** Jobs 45, 47 and 49: the answer to a screen already left is dropped; a load that fails stops the spinner. */
    @Test
    fun lateAnswersAreDroppedAndFailedLoadsStopTheSpinner() {
        main = launch()
        categories()
        (main.supportFragmentManager.findFragmentById(R.id.main_container) as SeeAllCategoriesFragment).categoryRefreshListener.onRefresh()
        main.supportFragmentManager.popBackStackImmediate()
        awaitAnswer { App.instance.backOffice.getProductCategories(it, 0, 1) }
        server.stop()
        val spinning = listOf(R.id.line1_bt10 to R.id.card_list_refresh, R.id.line1_bt11 to R.id.card_list_refresh, R.id.line1_bt9 to R.id.search_list_refresh).map { (id, spinner) ->
            val toasts = ShadowToast.shownToastCount()
            val screen = open<Fragment> { tab(id) }.view!!
            screen.findViewById<SearchView?>(R.id.search_bar)?.setQuery("sopa", true)
            idleUntil { ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_message) }
            screen.findViewById<SwipeRefreshLayout>(spinner).isRefreshing
        }
        assertEquals(listOf(false, false, false), spinning)
    }

    /** Jobs 47 and 49: at a list's end, scroll events ask for the next page once until it comes. */
    @Test
    fun aListsEndAsksForOnePageAtATime() {
        main = launch()
        /** The pages that two scroll events at the end ask for, once the answers on their way have come. */
        fun asked(list: RecyclerView, id: Int, scroll: RecyclerView.OnScrollListener, page: () -> Int): Int {
            rows(list, id)
            awaitAnswer { App.instance.backOffice.searchProducts(it, "", 0, 1) }
            val first = page()
            rows(list, id)
            repeat(2) { scroll.onScrolled(list, 0, 1) }
            return page() - first
        }
        val list = takeAway()
        val takeAway = main.supportFragmentManager.findFragmentById(R.id.main_container) as CardListFragment
        val page = CardListFragment::class.java.getDeclaredField("page").apply { isAccessible = true }
        assertEquals(1, asked(list, R.id.essencial_subtitle, takeAway.tagPaginator) { page.getInt(takeAway) })
        val search = open<SearchFragment> { tab(R.id.line1_bt9) }
        search.view!!.findViewById<SearchView>(R.id.search_bar).setQuery("bacalhau", true)
        val results = search.view!!.findViewById<RecyclerView>(R.id.search_list)
        repeat(2) { assertEquals(1, asked(results, R.id.search_item_title, search.searchPaginatorListener) { search.page }) }
    }

    /** Job 45: a rotation on the categories screen recreates MainActivity, which restores the screen before its menu. */
    @Test
    fun categoriesScreenIsRestoredWhenMainActivityIsRecreated() {
        main = launch()
        categories()
        main.recreate()
        idleUntil { App.instance.mainActivity !== main }
    }

    /** Job 52 rule: today a slot is offered from half an hour ahead, any day from the opening minute on. */
    @Test
    fun slotsStartHalfAnHourAheadAndAtTheOpeningMinute() {
        main = launch()
        val zone = TimeZone.getDefault()
        try {
            // The device's clock reads 10:40: its time zone is set so.
            val day = 86_400_000L
            TimeZone.setDefault(SimpleTimeZone(((38_400_000L - System.currentTimeMillis() % day + day / 2).mod(day) - day / 2).toInt(), "10:40"))
            val hours = (0..6).map { WorkingHours().apply {
                dayOfWeek = it
                morningOpeningHours = "2019-01-01T08:30:00.000Z"; morningClosingHours = "2019-01-01T13:00:00.000Z"
                eveningOpeningHours = "2019-01-01T19:40:00.000Z"; eveningClosingHours = "2019-01-01T22:30:00.000Z"
            } }
            DateTimerPickerDialog(Order(), Dialog(main), hours)
            val time = dialogAfter(null)
            assertEquals(listOf("11", "12", "20", "21", "22"), picker(time, "hour"))
            assertEquals(listOf("30"), picker(time, "minute"))
            day(time, 1)
            assertEquals(listOf("8", "9", "10", "11", "12", "20", "21", "22"), picker(time, "hour"))
            assertEquals(listOf("30"), picker(time, "minute"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
