/*
 * Loads the user's parking sessions when the screen is logged as viewed, and lists them.
 * logScreenView assigns progressView and calls loadParkingHistory, which shows progress and
 * requests a JSON array. The success callback parses that array into ZenParkingHistory objects and
 * hands them to a ZenParkingHistoryAdapter for the list view. The error callback restores the
 * content and reports the error.
 */
package app.fragments

import app.api.ApiClient
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.api.ApiRepository
import app.base.BaseContentFragment
import com.android.volley.VolleyError
import com.google.gson.Gson
import app.zen.databinding.ParkingHistoryBinding
import org.json.JSONArray
import ro.talbetro.bsc.R
import ro.talbetro.bsc.ZenParkingHistoryActivity
import ro.talbetro.bsc.models.ZenParkingHistory
import app.util2.UiUtils

class ZenParkingHistoryFragment : BaseContentFragment() {

    companion object {
        @JvmStatic
        fun newInstance(sectionNumber: Int): ZenParkingHistoryFragment {
            val args = Bundle()
            args.putSerializable("section_number", sectionNumber)
            val fragment = ZenParkingHistoryFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var binding: ParkingHistoryBinding

    private fun loadParkingHistory() {
        showProgress()
        val repository = ApiRepository.getInstance()
        // Requests the list from index 0 only; no later index is requested here.
        repository.getArray(ApiClient.ParkingUrls.base + "users/getparkinghistory/fromindex/0"
                , { response -> onHistoryLoaded(response) }
                , { error -> onHistoryError(error) })
    }

    private fun onHistoryLoaded(response: JSONArray) {
        showContent()
        val gson = Gson()
        // An empty JSON array yields an empty array, and so an empty list.
        val history = gson.fromJson(response.toString(), Array<ZenParkingHistory>::class.java)
        val listItems = arrayOfNulls<String>(history.size)
        for (i in history.indices) {
            listItems[i] = history[i].parkingStartTime.toString()
        }
        val appContext = context
        // If the reply arrives after the fragment has lost its context, the list's adapter is set
        // to null instead.
        val adapter = if (appContext != null) {
            ZenParkingHistoryAdapter(appContext, history)
        } else {
            null
        }
        binding.sessionListView.adapter = adapter
    }

    private fun onHistoryError(error: VolleyError) {
        showContent()
        UiUtils.showError(error)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = ParkingHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ZenParkingHistoryActivity).setTitle(R.string.zenParking)
    }

    override fun logScreenView() {
        super.logScreenView()
        // Assigned before loadParkingHistory, whose first step is showProgress.
        progressView = binding.progressBar
        loadParkingHistory()
    }
}
