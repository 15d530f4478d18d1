/*
 * Runs DatabaseUtils against Robolectric's application and the default Realm, which emptyDatabase
 * wipes before every test, so each test starts with no rows. Inputs are built as Gson or org.json
 * objects in the backend's reply shape, written through DatabaseUtils, and read back through its
 * getters or by querying Realm directly. Within a test the steps build on one another: each
 * assertion depends on the rows that the earlier calls left, so reordering the calls changes the
 * expected values.
 */
package com.privilix.privilix.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.entities.message.MessageReply
import com.privilix.privilix.entities.restaurants.RestaurantListTags
import com.privilix.privilix.entities.restaurants.RestaurantTag
import com.privilix.privilix.socket.SocketClient
import io.realm.Realm
import io.realm.RealmResults
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

/**
 * The local database rules the screens rest on, through DatabaseUtils as the data layer and the
 * screens call it, with JSON shaped like the backends' replies.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseUtilsTest {

    /**
     * Application context handed to SocketClient.newInstance in the message test.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Parses a JSON literal; Gson's asJsonArray and asJsonObject throw IllegalStateException when
     * the text is of the other kind, so a wrongly shaped fixture fails the test at once.
     */
    private fun array(json: String): JsonArray = JsonParser.parseString(json).asJsonArray
    private fun obj(json: String): JsonObject = JsonParser.parseString(json).asJsonObject

    @Before
    fun emptyDatabase() {
        // Deletes every object of every Realm class in one transaction, then closes this instance;
        // the tests reopen the default instance when they need it.
        Realm.getDefaultInstance().apply { beginTransaction(); deleteAll(); commitTransaction(); close() }
    }

    @Test
    fun requestsAreUpsertedByIdAndRated() {
        // Request 6 has no created_at, so the save must accept a request without that field.
        DatabaseUtils.saveRequestInDB(obj("""{"result":[
            {"request_id":5,"text":"Такси в аэропорт","request_status":"new","created_at":"2021-03-01T10:00:00.000Z"},
            {"request_id":6,"text":"Столик на двоих","request_status":"new"}]}"""))
        assertEquals("Такси в аэропорт", DatabaseUtils.getRequestByID(5).text)

        // A partial update keeps the fields it does not carry.
        DatabaseUtils.updateRequestByID(obj("""{"request_id":5,"request_status":"done"}"""))
        val request = DatabaseUtils.getRequestByID(5)
        assertEquals("done", request.request_status)
        assertEquals("Такси в аэропорт", request.text)

        // A like on a request whose mark is 0 sets it to 1. The dislike that follows, given a
        // freshly read row, sets it to 2. Request 6 is never rated and keeps 0.
        DatabaseUtils.updateRequestByIDAfterLike(request)
        assertEquals(1, DatabaseUtils.getRequestByID(5).mark)
        DatabaseUtils.updateRequestByIDAfterDislike(DatabaseUtils.getRequestByID(5))
        assertEquals(2, DatabaseUtils.getRequestByID(5).mark)
        assertEquals(0, DatabaseUtils.getRequestByID(6).mark)

        // Saving id 6 again replaces its text. The count of two rows below shows that the save
        // updates by request_id and adds no row.
        DatabaseUtils.saveRequestInDB(obj("""{"result":[{"request_id":6,"text":"Столик на троих"}]}"""))
        assertEquals("Столик на троих", DatabaseUtils.getRequestByID(6).text)
        assertEquals(2, Realm.getDefaultInstance().where(com.privilix.privilix.entities.request.Request::class.java).findAll().size)
    }

    @Test
    fun messagesAreSavedRepliedFlaggedAndReplacedAfterUpload() {
        val text = Message("text", "Добрый день", "h1", Date(1000))
        // Gson fills MessageReply by matching its field names to the JSON keys, which gives the
        // message a quoted reply to store with it.
        text.replyMessage = Gson().fromJson("""{"_id":"m0","type":"text","content":"Чем помочь?"}""", MessageReply::class.java)
        DatabaseUtils.saveMessage(text)
        assertEquals("Чем помочь?", DatabaseUtils.getMessagesFromDB()[0]!!.replyMessage.content)

        // Hash "other" matches no saved message, so the flag on h1 stays false. The id list
        // checked later shows that no row was added for this message either.
        DatabaseUtils.saveMessageNotDelivered(Message("text", "", "other", Date()))
        assertFalse(DatabaseUtils.getMessagesFromDB()[0]!!.isNotDelivered)
        DatabaseUtils.saveMessageNotDelivered(Message("text", "", "h1", Date()))
        assertTrue(DatabaseUtils.getMessagesFromDB()[0]!!.isNotDelivered)
        // Sent while the socket is not connected: kept as not delivered, for a later resend.
        SocketClient.newInstance(app, "token").sendMessage(Message("text", "Ещё вопрос", "h3", Date(2000)))
        SocketClient.deleteInstance()
        assertTrue(DatabaseUtils.getMessagesFromDB().single { it.hash == "h3" }.isNotDelivered)

        // The server's copy of a sent text replaces the local row with the same hash.
        DatabaseUtils.parseMessagePartAfterSending(JSONObject("""{"message":{"_id":"s1","hash":"h1","type":"text",
            "content":"Добрый день","owner_type":"client","created_at":"2021-03-01T10:00:00.000Z"}}"""))
        // Local rows carry their hash as id. After the replacement the h1 row is gone and s1
        // stands in its place, while h3 is left as it was.
        assertEquals(listOf("h3", "s1"), DatabaseUtils.getMessagesFromDB().map { it.id })

        // The image is saved locally first. The upload reply, matched by hash h2, turns the row
        // into s2 and records the remote URL beside the local file as a second image entry.
        DatabaseUtils.saveMessagePartsImage(Message("image", "file:/photo.jpg", "h2", Date()))
        DatabaseUtils.saveMessageAfterImageUpload(array("""[{"message":{"_id":"s2","hash":"h2","type":"image",
            "content":"https://files.example/photo.jpg","created_at":"2021-03-02T10:00:00.000Z"}}]"""))
        val messages = DatabaseUtils.getMessagesFromDB()
        assertEquals(listOf("h3", "s1", "s2"), messages.map { it.id })
        assertEquals(listOf("local_content" to "file:/photo.jpg", "remote_content" to "https://files.example/photo.jpg"),
                messages[2]!!.messagePartsImage.images.map { it.type to it.content })
    }

    @Test
    fun restaurantTagListsAreCheckedAndUnchecked() {
        val lists = Gson().fromJson(array("""[
            {"name":"Кухня","tags":[{"id":"1","name":"Итальянская"},{"id":"2","name":"Японская"}]},
            {"name":"Тип","tags":[{"id":"3","name":"Бар"}]}]"""), Array<RestaurantListTags>::class.java)
        // Flattens the tags of every list and keeps the ids of the checked ones, so each assertion
        // compares only the checked set.
        fun checked(results: RealmResults<RestaurantListTags>) =
                results.flatMap { it.tags }.filter { it.isChecked }.map { it.id }

        // The id string decides which tags are checked. "2" checks only tag 2; "1,3" then checks 1
        // and 3 and clears 2, so the checks are recomputed from the string and do not accumulate.
        assertEquals(listOf("2"), checked(DatabaseUtils.saveAngGetRestaurantListTags(ArrayList(lists.toList()), "2")))
        assertEquals(listOf("1", "3"), checked(DatabaseUtils.getRestaurantListTags("1,3")))
        assertEquals(listOf("3"), checked(DatabaseUtils.getCheckedRestaurantTags("3")))
        // A null id string leaves no tag checked.
        assertEquals(emptyList<String>(), checked(DatabaseUtils.getCheckedRestaurantTags(null)))

        val tag = Realm.getDefaultInstance().where(RestaurantTag::class.java).equalTo("id", "1").findFirst()!!
        DatabaseUtils.updateRestaurantTags(tag, true)
        // The tag is queried again after the update, so the assertion sees the stored flag and not
        // the object that was passed in.
        assertTrue(Realm.getDefaultInstance().where(RestaurantTag::class.java).equalTo("id", "1").findFirst()!!.isChecked)
    }
}
