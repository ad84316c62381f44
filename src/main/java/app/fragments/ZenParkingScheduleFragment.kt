/*
 * Shows a static schedule layout with no logic of its own. newInstance records the section number
 * in the arguments.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseContentFragment
import ro.talbetro.bsc.R

class ZenParkingScheduleFragment : BaseContentFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    companion object {

        @JvmStatic
        fun newInstance(sectionNumber: Int) = ZenParkingScheduleFragment().apply {
            arguments = Bundle().apply {
                // The number is stored through putSerializable, unlike the putInt the maneuvers
                // fragment uses for the same key.
                putSerializable("section_number", sectionNumber)
            }
        }
    }
}
