// Stand-in for the Expo modules runtime: an activity result as the host forwards it to modules.
package expo.modules.kotlin.events

import android.content.Intent

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
