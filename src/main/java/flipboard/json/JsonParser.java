/*
 * Wraps Android's JsonReader over UTF-8 input and turns each top-level value into plain Java
 * objects. Objects become JsonMap, arrays lists, numbers Long or Double, plus Boolean, String and
 * null. Lenient mode lets values follow one another in one stream, so readValue can be called
 * until it returns null. The typed readers take the next value as a map and bind it by reflection
 * onto a model's public fields, converting numbers, strings, lists and nested maps along the way.
 */
package flipboard.json;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import flipboard.model.Config;
import flipboard.model.PopularSearches;
import flipboard.model.ServiceList;

/**
 * Reads JSON values one after another from a stream and binds them to models by their public
 * field names.
 */
public class JsonParser {
    private final JsonReader reader;

    public JsonParser(byte[] data) {
        // Every constructor ends in the stream one, so all input is decoded as UTF-8.
        this(new ByteArrayInputStream(data));
    }

    public JsonParser(String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    public JsonParser(InputStream in) {
        reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Lenient mode allows several top-level values in sequence and relaxed syntax.
        reader.setLenient(true);
    }

    /** The next top-level value, or null at the end of the stream. */
    public Object readValue() throws IOException {
        JsonToken token;
        try {
            // Running out of input during peek counts as the end of the document and gives null.
            token = reader.peek();
        } catch (EOFException e) {
            return null;
        }
        return token == JsonToken.END_DOCUMENT ? null : read();
    }

    public JsonMap readMap() throws IOException {
        Object value = readValue();
        // null passes through, so readMap returns null both at the end of the stream and for a
        // JSON null.
        if (value != null && !(value instanceof JsonMap)) {
            throw new IOException("expected a JSON object, got " + value);
        }
        return (JsonMap) value;
    }

    public Config readConfig() throws IOException {
        // An exhausted stream gives null here too, since bind returns null for a null map.
        return bind(readMap(), Config.class);
    }

    public PopularSearches readPopularSearches() throws IOException {
        return bind(readMap(), PopularSearches.class);
    }

    public ServiceList readServiceList() throws IOException {
        return bind(readMap(), ServiceList.class);
    }

    public void close() throws IOException {
        reader.close();
    }

    private Object read() throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JsonMap map = new JsonMap();
                reader.beginObject();
                while (reader.hasNext()) {
                    // Keys are interned so symbol lookups match; a repeated key replaces the value
                    // but keeps its first position.
                    map.put(Symbol.intern(reader.nextName()), read());
                }
                reader.endObject();
                return map;
            case BEGIN_ARRAY:
                List<Object> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(read());
                }
                reader.endArray();
                return list;
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return null;
            case NUMBER:
                // Read as text so the digits decide the type: "42" gives Long 42, while "4.2",
                // "1e3" or an integer too big for a long fall back to Double.
                String number = reader.nextString();
                try {
                    return Long.valueOf(number);
                } catch (NumberFormatException e) {
                    return Double.valueOf(number);
                }
            default:
                // The remaining token here is a string.
                return reader.nextString();
        }
    }

    /**
     * Makes a model of the given class from a map: each public field takes the map's value of
     * the same name, nested models and lists of them included. A null map gives null.
     */
    public static <T> T bind(JsonMap map, Class<T> type) throws IOException {
        if (map == null) {
            return null;
        }
        try {
            // The model needs a no-argument constructor reachable from this class.
            T model = type.getDeclaredConstructor().newInstance();
            // getFields lists public fields, inherited ones included; fields missing from the map
            // or set to JSON null keep their defaults.
            for (Field field : type.getFields()) {
                Object value = map.get(Symbol.intern(field.getName()));
                if (value != null && !Modifier.isStatic(field.getModifiers())) {
                    field.set(model, convert(value, field.getType(), field.getGenericType()));
                }
            }
            return model;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("can't bind " + type.getSimpleName() + ": " + e, e);
        }
    }

    private static Object convert(Object value, Class<?> type, Type generic) throws IOException {
        if (type == int.class || type == Integer.class) {
            // Numbers narrow through intValue or longValue, so a Double 2.7 becomes 2.
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == boolean.class) {
            // Passed through unchanged, so the value must already be a Boolean.
            return value;
        } else if (type == String.class) {
            // Any value becomes text, so a number or nested map can fill a String field.
            return value.toString();
        } else if (List.class.isAssignableFrom(type) && generic instanceof ParameterizedType) {
            // The element type is cast to Class below, so lists must name a plain class such as
            // List<String>, not a nested generic.
            Type element = ((ParameterizedType) generic).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (Object v : (List<?>) value) {
                list.add(v == null ? null : convert(v, (Class<?>) element, element));
            }
            return list;
        } else if (type.isInstance(value)) {
            return value;
        }
        // Anything else is treated as a nested model and bound recursively from its map.
        return bind((JsonMap) value, type);
    }
}
