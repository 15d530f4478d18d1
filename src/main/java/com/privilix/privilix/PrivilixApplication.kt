/*
 * Sets up process-wide services when the app starts and keeps shared flags that other screens read
 * through static companion members. onCreate initializes Firebase, then the default Realm
 * database, then the app lock. It then registers a lifecycle callback that counts started
 * activities. That callback decides whether a lock dialog may be shown and whether any activity
 * has paused, and the companion's static getters read it, so they must not run before onCreate.
 */
package com.privilix.privilix

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.multidex.MultiDex

import com.google.firebase.FirebaseApp
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.lollipin.managers.LockManager
import com.privilix.privilix.ui.activities.LockActivity

import io.realm.Realm
import io.realm.RealmConfiguration

class PrivilixApplication : Application(), IContract.IRealm {

    companion object{
        private var privilixLifeCycleCallback: PrivilixLifeCycleCallback? = null
        @JvmField
        var newMessageCount = 0
        @JvmField
        var newMessage = false
        @JvmField
        var sMainActivityVisible = false
        @JvmStatic
        fun isMainActivityNotVisible() : Boolean {
            return !sMainActivityVisible
        }
        fun mainActivityResumed() {
            sMainActivityVisible = true
            // Resuming the main screen also clears the counter that incrementCountMessages raises,
            // so the count covers only messages that arrive while it is not visible.
            newMessageCount = 0
        }
        fun mainActivityPaused() {
            sMainActivityVisible = false
        }
        @JvmStatic
        fun incrementCountMessages() {
            newMessageCount++
        }

        @JvmStatic
        fun mayShowLockDialog(): Boolean {
            // The !! throws NullPointerException if this is called before onCreate has assigned
            // the callback; mayResume below has the same precondition.
            return privilixLifeCycleCallback!!.isMayLock
        }

        @JvmStatic
        fun mayResume(): Boolean {
            return privilixLifeCycleCallback!!.isMayResume
        }
    }

    override fun onCreate() {
        super.onCreate()

        FirebaseApp.initializeApp(this)

        initDataBaseRealm()
        initLockActivity()

        privilixLifeCycleCallback= PrivilixLifeCycleCallback()
        registerActivityLifecycleCallbacks(privilixLifeCycleCallback)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // A RuntimeException here is only printed and startup carries on.
        try {
            MultiDex.install(this)
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

    }

    /**
     * activityCount tracks started activities other than the splash screen and drops back to zero
     * only when all of them are stopped.
     */
    private inner class PrivilixLifeCycleCallback : ActivityLifecycleCallbacks {
        private var activityCount = 0
         var isMayLock: Boolean = false
             private set
        var isMayResume: Boolean = false
            private set

        override fun onActivityStarted(activity: Activity) {
            // True only when no counted activity is started, as on a return from background: a
            // count of 0 gives true, while moving from A to B gives false because B starts before
            // A stops, so the count is 1.
            isMayLock = activityCount == 0
            activityCount++

            // The splash screen is not counted as a visible activity
            if (activity.javaClass.name == "com.privilix.privilix.ui.activities.SplashScreenActivity") {
                // This undoes the increment, so the splash screen nets zero and the first activity
                // after it still sees a count of 0.
                activityCount--
            }
        }

        override fun onActivityStopped(activity: Activity) {
            activityCount--

            if (activity.javaClass.name == "com.privilix.privilix.ui.activities.SplashScreenActivity") {
                activityCount++
            }
        }

        override fun onActivityPaused(activity: Activity) {
            // The first pause of any activity sets this, and nothing in this class clears it, so
            // it stays true for the rest of the process.
            isMayResume = true
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    private fun initDataBaseRealm() {
        // Realm.init must run before the configuration is built and installed as the default.
        Realm.init(this)
        val realmConfiguration =  RealmConfiguration
            .Builder()
            .name("congress.realm")
            .deleteRealmIfMigrationNeeded()
            .build()
        Realm.setDefaultConfiguration(realmConfiguration)
    }

    fun initLockActivity(){
        val lockManager = LockManager.getInstance()
        lockManager.enableAppLock(this,  LockActivity::class.java)
        lockManager.appLock.logoId = R.mipmap.ic_launcher
        lockManager.appLock.setShouldShowForgot(false)

    }
}
