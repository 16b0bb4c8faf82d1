/*
 * Reads a JSON array from a named app asset and parses it with Gson into a list of
 * SensitivityModel objects.
 */
package app.pivo.android.plussdk.controller.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type

object UtilsConfig {
    fun getConfiguration(context: Context, fileName: String): List<SensitivityModel>{
        val jsonFileString: String? = getJsonDataFromAsset(context.applicationContext,fileName)
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic List<SensitivityModel> type that
        // erasure drops, so Gson builds SensitivityModel elements.
        val listPersonType: Type = object : TypeToken<List<SensitivityModel>>() {}.type

        return gson.fromJson(jsonFileString, listPersonType)
    }

    private fun getJsonDataFromAsset(context: Context, fileName: String): String? {
        val jsonString: String
        try {
            // use closes the reader even when readText throws.
            jsonString = context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            // A read failure returns null rather than throwing.
            return null
        }
        return jsonString
    }
}
