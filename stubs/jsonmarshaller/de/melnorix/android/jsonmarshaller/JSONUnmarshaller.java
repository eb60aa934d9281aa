// Stand-in for the maker's JSON marshaller library, which is not to be had: hands the work on to Gson.
package de.melnorix.android.jsonmarshaller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.util.List;

public class JSONUnmarshaller {

    /**
     * read JSON array into objects of given class
     */
    public static <T> List<T> unmarshallArray(JsonReader reader, Class<T> clazz) {
        return new Gson().fromJson(reader, TypeToken.getParameterized(List.class, clazz).getType());
    }
}
