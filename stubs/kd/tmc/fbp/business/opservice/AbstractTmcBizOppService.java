/* Stand-in for the treasury platform's operation service base, run by the host's operation engine. */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

	protected Map<String, String> operationVariable;

	public List<String> getSelector() {
		return new ArrayList<>();
	}

	public void setOperationVariable(Map<String, String> operationVariable) {
		this.operationVariable = operationVariable;
	}

	public abstract void process(DynamicObject[] dataEntities) throws KDException;

	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
	}
}
