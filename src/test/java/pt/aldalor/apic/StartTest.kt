package pt.aldalor.apic

import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {

    /** Job 1: the launcher syncs from the back office and ends on the carousel of its events. */
    @Test
    fun launcherEndsOnTheCarouselOfTheBackOfficesEvents() {
        val main = launch()
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
        val names = (0 until carousel.childCount).map { carousel.getChildAt(it).findViewById<TextView>(R.id.titulo).text.toString() }
        println("Events shown: $names")
        assertEquals(listOf("Congresso Anual 2019", "Curso de Primavera 2019"), names)
    }
}
