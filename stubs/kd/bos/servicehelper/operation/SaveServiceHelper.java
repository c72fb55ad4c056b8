/* Stand-in for the host platform's save service: writes bills to the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

	public static void save(DynamicObject[] bills) {
		for (DynamicObject bill : bills) {
			DataStore.save(bill);
		}
	}

	public static void update(DynamicObject[] bills) {
		save(bills);
	}
}
