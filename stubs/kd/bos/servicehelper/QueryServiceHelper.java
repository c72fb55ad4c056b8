/*
 * Stand-in for the host platform's query service over the in-memory store: flat rows with only
 * the fields asked for, under the names given; a reference gives its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return query(entity, fields, filters, null, -1);
	}

	@SuppressWarnings("unchecked")
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		String[] names = fields.split(",");
		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].trim();
		}
		List<DynamicObject[]> rows = DataStore.match(entity, names, filters);
		if (orderBy != null && !orderBy.isEmpty()) {
			// Only the first field and its direction are used here; the platform's query can sort
			// by several comma-separated fields in turn.
			String[] order = orderBy.trim().split("\\s+");
			Comparator<DynamicObject[]> comparator = Comparator.comparing(
					row -> (Comparable<Object>) DataStore.value(row, order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
			rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
		}
		DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
		for (DynamicObject[] row : rows) {
			if (top >= 0 && result.size() >= top) {
				break;
			}
			DynamicObject flat = result.addNew();
			for (String name : names) {
				Object value = DataStore.value(row, name);
				flat.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			}
		}
		return result;
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !DataStore.match(entity, new String[0], filters).isEmpty();
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
		Set<Object> ids = new LinkedHashSet<>();
		query(entity, "id", filters, orderBy, top).forEach(row -> ids.add(row.getPkValue()));
		return new ArrayList<>(ids);
	}
}
