package app.insight

import java.util.ArrayList

class Analytics() {
    companion object {
        private var instance: Analytics? = null
        private var messages: MutableList<String> = ArrayList(1)

        /**
         * Throws NullPointerException while instance is null.
         */
        fun getInstance(): Analytics = instance!!
    }
}
