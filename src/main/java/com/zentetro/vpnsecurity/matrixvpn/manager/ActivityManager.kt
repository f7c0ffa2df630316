/*
 * Acts as a process-wide switchboard: MainActivity forwards its lifecycle, results and menu clicks
 * into the single instance, and the fragment registers callbacks that those forwarded events
 * reach. Each kind of callback has one slot, so registering again replaces the earlier listener.
 * startActivity launches through whichever activity last passed through onCreate, under one fixed
 * request code, and only results with that code come back.
 */
package com.zentetro.vpnsecurity.matrixvpn.manager

import android.app.Activity
import android.content.Intent

/** The bridge between the home fragment and the activity that holds it. */
class ActivityManager private constructor() {
    interface ActivityStateCallback {
        fun onCreate()
        fun onDestroy()
    }

    interface ActivityCallback {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    interface OnLocationActivityCallback {
        fun onClick()
    }

    private var activity: Activity? = null
    private var stateCallback: ActivityStateCallback? = null
    private var activityCallback: ActivityCallback? = null
    private var locationCallback: OnLocationActivityCallback? = null

    /**
     * Only stores the callback; an onCreate that already happened before this call is not reported
     * to it.
     */
    fun currentState(callback: ActivityStateCallback) {
        stateCallback = callback
    }

    /**
     * If no activity has reached onCreate yet, nothing is launched, though the callback is still
     * kept.
     */
    fun startActivity(intent: Intent, callback: ActivityCallback) {
        activityCallback = callback
        activity?.startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * Starts nothing itself: it only stores the callback that a later onLocationClick runs.
     */
    fun startLocationActivity(callback: OnLocationActivityCallback) {
        locationCallback = callback
    }

    // What the activity hands on.
    fun onCreate(activity: Activity) {
        this.activity = activity
        stateCallback?.onCreate()
    }

    fun onDestroy() {
        stateCallback?.onDestroy()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The callback is not cleared after use, so it also receives any later result with the
        // same code.
        if (requestCode == REQUEST_CODE) activityCallback?.onActivityResult(requestCode, resultCode, data)
    }

    fun onLocationClick() {
        locationCallback?.onClick()
    }

    companion object {
        /**
         * Every startActivity call shares this code, which is how onActivityResult tells its
         * results from others.
         */
        private const val REQUEST_CODE = 100
        private val instance = ActivityManager()

        fun getInstance() = instance
    }
}
