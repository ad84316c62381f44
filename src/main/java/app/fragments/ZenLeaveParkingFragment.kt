/*
 * Shows the static leave-parking layout and nothing else; it has no listeners, requests or state
 * beyond the section number that newInstance stores in its arguments.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseContentFragment
import ro.talbetro.bsc.R

class ZenLeaveParkingFragment : BaseContentFragment() {
    companion object {
        @JvmStatic
        fun newInstance(sectionNumber: Int): ZenLeaveParkingFragment {
            val args = Bundle()
            // The Int is boxed and stored as a Serializable under the same key the other fragments
            // use.
            args.putSerializable("section_number", sectionNumber)
            val fragment = ZenLeaveParkingFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_zen_leave_parking, container, false)
    }
}
