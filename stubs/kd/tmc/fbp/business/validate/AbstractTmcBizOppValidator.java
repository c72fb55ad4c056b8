/* Stand-in for the treasury platform's validator base. */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

	public List<String> getSelector() {
		return new ArrayList<>();
	}
}
