// Stand-in for the host platform's data object: values by property name, as the plug-in reads them.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {
    private final IDataEntityType dataEntityType;
    private final Map<String, Object> values = new HashMap<>(16);

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
        for (IMetadata property : dataEntityType.getProperties()) {
            values.put(property.getName(), property instanceof EntryProp
                    ? new DynamicObjectCollection(((EntryProp) property).getItemType()) : null);
        }
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("No property " + name + " in " + dataEntityType.getName());
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        Object old = get(name);
        if (value == null && old instanceof DynamicObjectCollection) {
            // An entry keeps its collection: null empties it.
            ((DynamicObjectCollection) old).clear();
            return;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        return TypeUtils.castToString(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(TypeUtils.castToBoolean(get(name)));
    }

    public int getInt(String name) {
        Integer value = TypeUtils.castToInt(get(name));
        return value == null ? 0 : value;
    }

    public long getLong(String name) {
        Long value = TypeUtils.castToLong(get(name));
        return value == null ? 0L : value;
    }

    public Date getDate(String name) {
        return TypeUtils.castToDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * This stub always reads the property named id through getLong, so an unset id gives 0,
     * whereas the platform takes the value of the entity type's primary key property.
     */
    public Object getPkValue() {
        return getLong("id");
    }
}
