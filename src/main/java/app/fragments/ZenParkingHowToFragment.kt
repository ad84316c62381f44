/*
 * Shows the reservation help screen. onCreateView inflates the view binding, onViewCreated sets
 * the host activity's title, and logScreenView fills three help texts from the UiUtils reservation
 * values. logScreenView reads the binding, so it has to run after onCreateView has assigned it.
 * The host activity must be a ZenParkingActivity, or the cast fails.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseContentFragment
import app.util2.UiUtils
import app.zen.databinding.ZenReservationHelpBinding
import ro.talbetro.bsc.R
import ro.talbetro.bsc.ZenParkingActivity

class ZenParkingHowToFragment : BaseContentFragment() {

    /**
     * Assigned only in onCreateView. Any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ZenReservationHelpBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ZenReservationHelpBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ZenParkingActivity).setTitle(R.string.zenParking)
    }

    override fun logScreenView() {
        super.logScreenView()
        // Filled on each screen view so the texts follow current UiUtils values. The first text
        // gets reservationFreeDuration + reservationPaidDuration as one argument.
        binding.helpReservation.text = getString(
            R.string.zen_how_to_rezerve_lot_details1,
            UiUtils.reservationFreeDuration + UiUtils.reservationPaidDuration
        )
        // The second text gets only the free duration, with no paid part added.
        binding.helpReservationFree.text = getString(
            R.string.zen_how_to_rezerve_lot_details2,
            UiUtils.reservationFreeDuration
        )
        // Argument order must match the placeholders of the third string resource.
        binding.helpReservationPaid.text = getString(
            R.string.zen_how_to_rezerve_lot_details3,
            UiUtils.reservationFreeDuration, UiUtils.reservationPrice, UiUtils.reservationPaidDuration
        )
    }

    companion object {

        @JvmStatic
        fun newInstance(sectionNumber: Int) = ZenParkingHowToFragment().apply {
            // The Int is boxed and stored as a Serializable under "section_number".
            arguments = Bundle().apply {
                putSerializable("section_number", sectionNumber)
            }
        }
    }
}
