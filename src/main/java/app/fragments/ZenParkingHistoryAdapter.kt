/*
 * Backs a list with an array of parking history records and builds one row per record showing a
 * start date, a duration and a total cost. getView uses the parking times when a parking start is
 * recorded and falls back to the reservation times otherwise. It formats the span with
 * formatDuration. The array is kept as given, so the count and the positions follow it directly.
 */
package app.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import ro.talbetro.bsc.R
import ro.talbetro.bsc.models.ZenParkingHistory
import java.text.SimpleDateFormat
import java.util.Locale

class ZenParkingHistoryAdapter(context: Context, dataSource: Array<ZenParkingHistory>) : BaseAdapter() {
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val sessions: Array<ZenParkingHistory>

    override fun getCount(): Int {
        return sessions.size
    }

    override fun getItem(position: Int): Any {
        return sessions[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, and shows hours only when they
     * are nonzero, so 3725 gives "1:02:05" and 125 gives "02:05".
     */
    private fun formatDuration(seconds: Long): String {
        val hrs = seconds / 3600
        val min = seconds % 3600 / 60
        val sec = seconds % 60
        val paddedSec = sec.toString().padStart(2, '0')
        val paddedMin = min.toString().padStart(2, '0')
        return if (hrs > 0)
            java.lang.String.format("%d:%s:%s", hrs, paddedMin, paddedSec) else
            java.lang.String.format("%s:%s", paddedMin, paddedSec)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Inflate the layout for each list row
        val view = inflater.inflate(R.layout.list_item_session, parent, false)
        val formatter = SimpleDateFormat( "dd/MM/yyyy, hh:mm aa", Locale.getDefault())

        // Find TextViews
        val sessionDate = view.findViewById<TextView>(R.id.sessionDate)!!
        val sessionDuration = view.findViewById<TextView>(R.id.sessionDuration)!!
        val sessionCost = view.findViewById<TextView>(R.id.sessionCost)!!

        // Set the text values
        val parkingHistory = getItem(position) as ZenParkingHistory
        // A zero parking start marks a record with no parking, so the reservation span is shown
        // instead. Stored times are in seconds and are multiplied by 1000 to build a Date.
        if (parkingHistory.parkingStartTime != 0.toLong()) {
            val duration = parkingHistory.parkingEndTime - parkingHistory.parkingStartTime
            sessionDuration.text = formatDuration(duration)
            sessionDate.text = formatter.format(java.util.Date(parkingHistory.parkingStartTime* 1000))
        } else {
            val duration =
                parkingHistory.reservationEndTime - parkingHistory.reservationStartTime
            sessionDuration.text = formatDuration(duration)
            sessionDate.text = formatter.format(java.util.Date(parkingHistory.reservationStartTime*1000))
        }
        // The cost column is the plain sum of the parking and reservation costs, written with the
        // default toString.
        sessionCost.text = (parkingHistory.parkingCost + parkingHistory.reservationCost).toString()
        return view
    }

    init {
        sessions = dataSource
    }
}
