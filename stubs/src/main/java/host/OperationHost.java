// Stand-in for the host platform's part that runs an operation on a batch of bills with the registered plug-ins.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;

public class OperationHost {

    /**
     * What an operation gives back: the field keys to load, the errors by the bill's place in the batch, the bills that passed.
     */
    public static class Result {
        public final Set<String> fieldKeys;
        public final Map<Integer, List<String>> errors;
        public final List<DynamicObject> bills;

        Result(Set<String> fieldKeys, Map<Integer, List<String>> errors, List<DynamicObject> bills) {
            this.fieldKeys = fieldKeys;
            this.errors = errors;
            this.bills = bills;
        }
    }

    public static JSONObject loadSchema() throws IOException {
        try (InputStream in = OperationHost.class.getResourceAsStream("/wtom_otapplybill.json")) {
            return JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
        }
    }

    private static MainEntityType entityType(String name, Collection<?> fields) {
        MainEntityType type = new MainEntityType(name);
        for (Object field : fields) {
            String fieldName = field.toString();
            type.getProperties().add(() -> fieldName);
        }
        return type;
    }

    /**
     * Sets the JSON values on the object: arrays become entry rows, objects become basedata values read with the bill.
     */
    private static DynamicObject fill(DynamicObject dynamicObject, JSONObject json) {
        json.forEach((name, value) -> {
            if (value instanceof JSONArray) {
                for (Object row : (JSONArray) value) {
                    fill(dynamicObject.getDynamicObjectCollection(name).addNew(), (JSONObject) row);
                }
            } else if (value instanceof JSONObject) {
                JSONObject baseData = (JSONObject) value;
                dynamicObject.set(name, fill(new DynamicObject(entityType(name, baseData.keySet())), baseData));
            } else {
                dynamicObject.set(name, value);
            }
        });
        return dynamicObject;
    }

    public static Result run(JSONObject schema, String operationKey, JSONArray billsJson, OperateOption option)
            throws ReflectiveOperationException {
        MainEntityType billEntityType = entityType(schema.getString("name"), schema.getJSONArray("fields"));
        for (Map.Entry<String, Object> entry : schema.getJSONObject("entries").entrySet()) {
            billEntityType.getProperties().add(new EntryProp(entry.getKey(),
                    entityType(entry.getKey(), (JSONArray) entry.getValue())));
        }
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (Object className : schema.getJSONArray("plugins")) {
            AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className.toString())
                    .getDeclaredConstructor().newInstance();
            plugIn.initialize(billEntityType, option);
            plugIn.onPreparePropertys(prepareArgs);
            plugIn.onAddValidators(validatorArgs);
            plugIns.add(plugIn);
        }

        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[billsJson.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            // Every field in the JSON is set on the bill, whatever the plug-ins named in
            // onPreparePropertys, unlike the platform, where a field not named there may be
            // missing from the bill the plug-in gets.
            dataEntities[i] = new ExtendedDataEntity(fill(new DynamicObject(billEntityType), billsJson.getJSONObject(i)), i);
        }
        // Ascending seq; a validator without seq runs after those with one.
        List<AbstractValidator> validators = new ArrayList<>(validatorArgs.getValidators());
        validators.sort(Comparator.comparing(AbstractValidator::getSeq, Comparator.nullsLast(Comparator.naturalOrder())));
        Map<Integer, List<String>> errors = new TreeMap<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(dataEntities, option, errors);
            validator.validate();
        }

        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (!errors.containsKey(dataEntity.getDataEntityIndex())) {
                passed.add(dataEntity.getDataEntity());
            }
        }
        // Unlike the platform, which goes on to run the operation in a transaction and raise later
        // events such as afterExecuteOperationTransaction, this host stops after
        // beforeExecuteOperationTransaction, so nothing is saved.
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, passed.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
        }
        return new Result(prepareArgs.getFieldKeys(), errors, passed);
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) value;
            JSONObject json = new JSONObject(true);
            for (IMetadata property : dynamicObject.getDataEntityType().getProperties()) {
                json.put(property.getName(), toJson(dynamicObject.get(property.getName())));
            }
            return json;
        }
        if (value instanceof List) {
            JSONArray rows = new JSONArray();
            for (Object row : (List<?>) value) {
                rows.add(toJson(row));
            }
            return rows;
        }
        return value;
    }

    /**
     * Runs an operation: operationKey, a JSON file of bills, then option variables as name=value.
     * The user logged in is the system property userid.
     */
    public static void main(String[] args) throws Exception {
        OperateOption option = new OperateOption();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            option.setVariableValue(pair[0], pair[1]);
        }
        RequestContext.get().setCurrUserId(Long.getLong("userid", 0L));
        JSONArray bills = JSON.parseArray(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        Result result = run(loadSchema(), args[0], bills, option);

        JSONObject out = new JSONObject(true);
        out.put("fieldKeys", result.fieldKeys);
        out.put("errors", result.errors);
        out.put("bills", toJson(result.bills));
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNonStringKeyAsString,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }
}
