/* Stand-in for the treasury platform's data service: loads copies of bills from the store. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Ignores the fields argument and loads whole bills, where the platform's helper loads only those
 * fields.
 */
public class TmcDataServiceHelper {

	public static boolean exists(String entity, QFilter[] filters) {
		return QueryServiceHelper.exists(entity, filters);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return DataStore.load(entity, filters);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return DataStore.load(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return DataStore.load(entity, pk);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		DynamicObject[] bills = DataStore.load(entity, filters);
		return bills.length == 0 ? null : bills[0];
	}
}
