/* Stand-in for the host platform's validator base: collects messages for the operation engine. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	private OperateOption option;
	private final List<String> messages = new ArrayList<>();
	private boolean failed;

	public abstract void validate(ExtendedDataEntity[] dataEntities);

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		// The bill argument is ignored here; the platform's validator files each message under the
		// bill it is given.
		messages.add(message);
		failed |= level == ErrorLevel.Error;
	}

	public List<String> getMessages() {
		return messages;
	}

	public boolean hasErrors() {
		return failed;
	}
}
