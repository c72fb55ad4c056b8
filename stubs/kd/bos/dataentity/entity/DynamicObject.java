/*
 * Stand-in for the host platform's bill or row: named values. A dotted name that is not itself a
 * key is followed through references ("creditbillid.isclose").
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** The names that hold a value, for the stand-in's store. */
	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public Object getPkValue() {
		// The key here is whatever is stored under "id", set by hand or by the store on save; the
		// platform's object reads it from the primary key property that its type defines.
		return values.get("id");
	}

	public Object get(String name) {
		int dot = name.indexOf('.');
		if (values.containsKey(name) || dot < 0) {
			return values.get(name);
		}
		Object head = values.get(name.substring(0, dot));
		return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? 0L : ((Number) value).longValue();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value != null && Boolean.parseBoolean(String.valueOf(value));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = values.get(name);
		if (value == null) {
			value = new DynamicObjectCollection(new DynamicObjectType(name));
			values.put(name, value);
		}
		return (DynamicObjectCollection) value;
	}
}
