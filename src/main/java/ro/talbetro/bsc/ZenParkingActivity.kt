/*
 * Chooses which parking screen to open from the user's current parking session. onCreate first
 * gets the ZenViewModel, then asks the API for the current session. A status of 0 goes straight to
 * navigateToPage. Any other status fetches that session's parking lot by spot id. The lot's
 * pricing, reservation and address values are copied into UiUtils fields, the matching spot goes
 * into the view model, and only then does navigation happen. Both requests report failures through
 * UiUtils.showError and do not navigate.
 */
package ro.talbetro.bsc

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.api.ApiClient
import app.api.ApiRepository
import app.base.BaseActivity
import app.base.NavBarFragmentActivity
import app.config.ParkingPage
import app.util2.UiUtils
import com.android.volley.VolleyError
import com.google.gson.Gson
import org.json.JSONObject
import ro.talbetro.bsc.models.ZenParkingLot
import ro.talbetro.bsc.models.ZenSession
import ro.talbetro.bsc.models.ZenViewModel

class ZenParkingActivity : NavBarFragmentActivity() {
    private lateinit var viewModel: ZenViewModel

    private fun fetchParkingLot(spotId: Int) {
        // The activity is captured here so the response lambda can pass it to onParkingLotLoaded.
        val activity = this
        ApiRepository.getInstance()
                .getObject(ApiClient.ParkingUrls.activeSpotUrl + spotId, { response -> onParkingLotLoaded(spotId, activity, response) }, { error -> onParkingLotError(error) })
    }

    private fun onParkingLotLoaded(spotId: Int, activity: ZenParkingActivity, response: JSONObject) {
        val zenParking = Gson().fromJson(response.toString(), ZenParkingLot::class.java)

        // These are written into UiUtils fields rather than the view model, and always before
        // navigateToPage, so they hold this lot's values when the screen opens.
        UiUtils.blockSize = zenParking.getParkingPricePolicy().getChargeTimeUnitInMinutes()
        UiUtils.minutesPerHour = zenParking.getParkingPricePolicy().getParkingTimeUnitInMinutes()
        UiUtils.minimumFee = zenParking.getParkingPricePolicy().getMinimumCharge()
        UiUtils.reservationFreeDuration = zenParking.getReservationFreeDuration()
        UiUtils.reservationPaidDuration = zenParking.getReservationPaidDuration()
        UiUtils.reservationPrice = zenParking.getReservationPrice()
        UiUtils.ratePerHour = zenParking.getParkingPricePolicy().getPrice()
        UiUtils.parkingAddress = zenParking.getAddress()
        UiUtils.parkingName = zenParking.getName()

        val spots = zenParking.getSpots()
        // There is no break, so if several spots share the id, the last one wins. If none matches,
        // selectedSpot keeps its previous value, which is a fresh ZenSpot on first load.
        for (spot in spots) {
            if (spot.getId() == spotId) {
                activity.viewModel.selectedSpot = spot
            }
        }
        activity.navigateToPage()
    }

    private fun onParkingLotError(error: VolleyError) {
        UiUtils.showError(error)
    }

    private fun onSessionLoaded(activity: ZenParkingActivity, response: JSONObject) {
        val session = Gson().fromJson(response.toString(), ZenSession::class.java)
        // With status 0 no lot is fetched, so the UiUtils values and selectedSpot are left
        // untouched.
        if (session.status == 0) {
            activity.navigateToPage()
        } else {
            activity.fetchParkingLot(session.parkingSpotId)
        }
    }

    private fun onSessionError(error: VolleyError) {
        UiUtils.showError(error)
    }

    private fun navigateToPage() {
        // The extra is compared by identity. A missing or unrecognised value falls through to the
        // ZENPARKING screen.
        val page = intent.getSerializableExtra("page")
        if (page === ParkingPage.ACTIVE_RESERVATION)
            navigateTo(BaseActivity.Screen.ZEN_REZERVARE_ACTIVA)
        else if (page === ParkingPage.ACTIVE_PARKING)
            navigateTo(BaseActivity.Screen.ZEN_PARCARE_ACTIVA)
        else
            navigateTo(BaseActivity.Screen.ZENPARKING)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must exist before the request starts, because the callbacks write
        // selectedSpot into it.
        viewModel = ViewModelProvider(this).get(ZenViewModel::class.java)

        val activity = this
        val sessionUrl = ApiClient.ParkingUrls.base + "users/getcurrentsession"
        ApiRepository.getInstance()
                .getObject(sessionUrl, { response -> onSessionLoaded(activity, response) }, { error -> onSessionError(error) })
    }
}
