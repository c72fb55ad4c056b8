/* Stand-in for the treasury platform's bill-flow helper: removes link rows ("botp_link") from the store. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class TmcBotpHelper {

	public static void deleteRationBySourceBillId(String targetEntity, Long sourceBillId) {
		QFilter filter = new QFilter("targetentity", "=", targetEntity).and("sourceid", "=", sourceBillId);
		for (DynamicObject link : DataStore.load("botp_link", filter.toArray())) {
			DataStore.delete("botp_link", link.getPkValue());
		}
	}
}
