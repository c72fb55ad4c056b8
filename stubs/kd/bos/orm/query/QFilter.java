/*
 * Stand-in for the host platform's query filter: "=", "!=", "in" and "not in", joined by and. And
 * adds to this same filter and returns it. A reference compares by its id, numbers by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final List<Object[]> conditions = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		and(property, cp, value);
	}

	public QFilter and(QFilter filter) {
		conditions.addAll(filter.conditions);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		conditions.add(new Object[] {property, cp, value});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** The properties that the conditions name. */
	public void addProperties(Collection<String> properties) {
		conditions.forEach(c -> properties.add((String) c[0]));
	}

	/** Whether a row, given by the value of each property, meets every condition. */
	public boolean test(Function<String, Object> valueOf) {
		for (Object[] c : conditions) {
			String cp = (String) c[1];
			Object actual = valueOf.apply((String) c[0]);
			Object expected = c[2];
			boolean in;
			if ("=".equals(cp) || "!=".equals(cp)) {
				in = same(actual, expected);
			} else if ("in".equals(cp) || "not in".equals(cp)) {
				Collection<?> values = expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected);
				in = values.stream().anyMatch(v -> same(actual, v));
			} else {
				throw new IllegalArgumentException(cp);
			}
			if (in == (cp.startsWith("!") || cp.startsWith("not"))) {
				return false;
			}
		}
		return true;
	}

	private static boolean same(Object a, Object b) {
		a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
		b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return Objects.equals(a, b);
	}
}
