/* Stand-in for the treasury platform's operation service: hands on to the host's operation engine. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

	public static OperationResult execOperate(String operation, String entity, Object[] ids, OperateOption option) {
		return OperationServiceHelper.executeOperate(operation, entity, ids, option);
	}
}
