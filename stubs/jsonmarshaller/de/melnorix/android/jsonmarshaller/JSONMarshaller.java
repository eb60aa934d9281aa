// Stand-in for the maker's JSON marshaller library, which is not to be had: hands the work on to Gson.
package de.melnorix.android.jsonmarshaller;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

public class JSONMarshaller {

    /**
     * write objects as JSON array, each with the fields of its own class
     */
    public static void marshallArray(JsonWriter writer, Object[] array) {
        new Gson().toJson(array, Object[].class, writer);
    }
}
