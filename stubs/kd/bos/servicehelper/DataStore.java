/*
 * Stand-in for the host platform's database: one in-memory store of all bills, keyed by entity
 * name and id. Loading gives copies, with each reference filled afresh from the bill it names.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {

	private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new HashMap<>();
	private static long nextId = 100000L;

	public static void clear() {
		ENTITIES.clear();
	}

	/** Stores a copy of the bill, giving it a new id when it has none. */
	public static void save(DynamicObject bill) {
		if (bill.getPkValue() == null) {
			bill.set("id", ++nextId);
		}
		bills(bill.getDataEntityType().getName()).put(bill.getLong("id"), copy(bill));
	}

	public static void delete(String entity, Object id) {
		bills(entity).remove(((Number) id).longValue());
	}

	public static DynamicObject load(String entity, Object id) {
		DynamicObject bill = id == null ? null : bills(entity).get(((Number) id).longValue());
		return bill == null ? null : copy(bill);
	}

	public static DynamicObject[] load(String entity, QFilter[] filters) {
		Set<DynamicObject> bills = new LinkedHashSet<>();
		match(entity, new String[0], filters).forEach(row -> bills.add(row[0]));
		return bills.stream().map(DataStore::copy).toArray(DynamicObject[]::new);
	}

	/**
	 * The rows of an entity that meet the filters, each a bill and, where the names reach into an
	 * entry ("entry.x"), one of its entry rows.
	 */
	public static List<DynamicObject[]> match(String entity, String[] fields, QFilter[] filters) {
		List<String> names = new ArrayList<>(Arrays.asList(fields));
		Arrays.stream(filters).forEach(f -> f.addProperties(names));
		List<DynamicObject[]> rows = new ArrayList<>();
		for (DynamicObject bill : bills(entity).values()) {
			String entry = names.stream().filter(n -> n.contains(".")).map(n -> n.substring(0, n.indexOf('.')))
					.filter(n -> bill.get(n) instanceof DynamicObjectCollection && !((DynamicObjectCollection) bill.get(n)).isEmpty()).findFirst().orElse(null);
			List<DynamicObject> entryRows = entry == null ? Arrays.asList((DynamicObject) null) : bill.getDynamicObjectCollection(entry);
			for (DynamicObject entryRow : entryRows) {
				DynamicObject[] row = {bill, entryRow};
				if (Arrays.stream(filters).allMatch(f -> f.test(name -> value(row, name)))) {
					rows.add(row);
				}
			}
		}
		return rows;
	}

	public static Object value(DynamicObject[] row, String name) {
		String entry = row[1] == null ? null : row[1].getDataEntityType().getName() + ".";
		return entry != null && name.startsWith(entry) ? row[1].get(name.substring(entry.length())) : row[0].get(name);
	}

	private static Map<Long, DynamicObject> bills(String entity) {
		return ENTITIES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
	}

	private static DynamicObject copy(DynamicObject source) {
		DynamicObject copy = new DynamicObject(source.getDataEntityType());
		source.getValues().forEach((name, value) -> copy.set(name, copyValue(value)));
		return copy;
	}

	private static Object copyValue(Object value) {
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) value;
			DynamicObjectCollection copy = new DynamicObjectCollection(rows.getRowType());
			rows.forEach(row -> copy.add(copy(row)));
			return copy;
		}
		if (value instanceof DynamicObject) {
			DynamicObject reference = (DynamicObject) value;
			DynamicObject stored = reference.getPkValue() == null ? null
					: bills(reference.getDataEntityType().getName()).get(reference.getLong("id"));
			return copy(stored == null ? reference : stored);
		}
		return value;
	}
}
