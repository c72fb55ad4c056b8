/*
 * Stand-in for the host platform's bill-flow tracker: reads the link rows kept in the store as
 * entity "botp_link" (sourceentity, sourceid, targetentity, targetid).
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

	public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
		Map<String, HashSet<Long>> targets = new HashMap<>();
		QFilter filter = new QFilter("sourceentity", "=", entity).and("sourceid", "in", ids);
		QueryServiceHelper.query("botp_link", "targetentity,targetid", filter.toArray()).forEach(link ->
				targets.computeIfAbsent(link.getString("targetentity"), e -> new HashSet<>()).add(link.getLong("targetid")));
		return targets;
	}
}
