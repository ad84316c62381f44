/*
 * Shows the parking info screen. onCreateView inflates the map binding, onViewCreated sets the
 * activity title, and each logScreenView call rebuilds the description from the UiUtils address
 * and name.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseContentFragment
import app.util2.UiUtils
import app.zen.databinding.ZenParkingMapBinding
import ro.talbetro.bsc.R
import ro.talbetro.bsc.ZenParkingActivity

class ZenParkingInfoFragment : BaseContentFragment() {

    /**
     * Assigned only in onCreateView, so logScreenView must not run before the view exists.
     */
    private lateinit var binding: ZenParkingMapBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ZenParkingMapBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ZenParkingActivity).setTitle(R.string.zenParking)
    }

    override fun logScreenView() {
        super.logScreenView()
        // Rebuilt on every screen view from the current UiUtils values, joined as "first, second".
        binding.parkingDescription.text = String.format(
            "%s, %s",
            UiUtils.parkingAddress, UiUtils.parkingName
        )
    }

    companion object {

        /**
         * Builds a fresh fragment whose arguments hold only the given section number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int) = ZenParkingInfoFragment().apply {
            arguments = Bundle().apply {
                // Stored with putSerializable under the same key the maneuvers screen writes with
                // putInt.
                putSerializable("section_number", sectionNumber)
            }
        }
    }
}
