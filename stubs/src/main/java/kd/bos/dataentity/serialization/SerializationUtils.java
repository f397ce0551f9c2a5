// Stand-in for the host platform's serializer; it hands on to fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String jsonString, Class<?> elementType) {
        return (List<T>) JSON.parseArray(jsonString, elementType);
    }
}
