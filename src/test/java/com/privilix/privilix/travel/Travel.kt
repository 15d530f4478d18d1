package com.privilix.privilix.travel

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.privilix.privilix.api.ApiClient
import com.privilix.privilix.api.Backend
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.helpers.AppStorage
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test support for the travel screens: a signed-in client, and screens opened and closed as the system does. */
object Travel {
    fun signIn(context: Context, phone: String = "79001234567") {
        Realm.getDefaultInstance().apply { beginTransaction(); deleteAll(); commitTransaction() }
        val storage = AppStorage(context)
        storage.saveCredentials(Backend.signIn(context, phone))
        storage.saveProfile(Gson().fromJson(ApiClient().getPrivilixApiService(context).profile.execute().body(), Profile::class.java))
        // MainActivity's start stores the default air-ticket currency (code 125).
        AppStorage.saveAWADCurrency(context, "RUB")
    }

    /** Opens the screen last asked for (waiting for it), as the system would. */
    inline fun <reified T : Activity> next(): T {
        val app = RuntimeEnvironment.getApplication()
        Backend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Hands a finished screen's result to the one that started it. */
    fun back(child: Activity, parent: Activity) {
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** The laid-out row of a list at a position. */
    fun row(list: RecyclerView, position: Int): View {
        Backend.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
