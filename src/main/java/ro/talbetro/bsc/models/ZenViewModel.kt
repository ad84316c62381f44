/*
 * Holds the selected parking spot, starting as an empty ZenSpot.
 */
package ro.talbetro.bsc.models

import androidx.lifecycle.ViewModel

class ZenViewModel : ViewModel() {

    var selectedSpot: ZenSpot = ZenSpot()
}
