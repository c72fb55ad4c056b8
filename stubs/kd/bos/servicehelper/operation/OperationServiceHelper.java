/*
 * Stand-in for the host platform's operation engine. It creates the plug-ins that the project's
 * registry (operations.properties) names for the entity's operation, runs the validators (any
 * error stops the operation and nothing is saved), sets billstatus, runs each service's process
 * and then beforeCommit, and saves the bills (delete and directdelete remove them). A KDException
 * ends the operation as a failed result with its message.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class OperationServiceHelper {

	private static final Properties REGISTRY = new Properties();

	static {
		try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream("operations.properties")) {
			REGISTRY.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
		DynamicObject[] bills = Arrays.stream(ids).map(id -> DataStore.load(entity, id)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
		return executeOperate(operation, entity, bills, option);
	}

	public static OperationResult executeOperate(String operation, String entity, DynamicObject[] bills, OperateOption option) {
		List<String> messages = new ArrayList<>();
		try {
			List<AbstractValidator> validators = new ArrayList<>();
			List<AbstractTmcBizOppService> services = new ArrayList<>();
			// Plug-ins come from operations.properties under entity.operation here, and validators
			// run first whatever their listed order; the platform reads each operation's plug-ins
			// from the bill's metadata instead.
			for (String className : REGISTRY.getProperty(entity + "." + operation, "").split(",")) {
				if (className.trim().isEmpty()) {
					continue;
				}
				Object plugin = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
				if (plugin instanceof AbstractValidator) {
					validators.add((AbstractValidator) plugin);
				} else {
					services.add((AbstractTmcBizOppService) plugin);
				}
			}
			ExtendedDataEntity[] dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
			boolean failed = false;
			for (AbstractValidator validator : validators) {
				validator.setOption(option);
				validator.validate(dataEntities);
				messages.addAll(validator.getMessages());
				failed |= validator.hasErrors();
			}
			if (failed) {
				return new OperationResult(false, messages);
			}
			for (DynamicObject bill : bills) {
				bill.set("billstatus", status(operation, bill.getString("billstatus")));
			}
			for (AbstractTmcBizOppService service : services) {
				service.setOperationVariable(option.getVariables());
				service.process(bills);
			}
			for (AbstractTmcBizOppService service : services) {
				service.beforeCommit(bills);
			}
			for (DynamicObject bill : bills) {
				if (operation.endsWith("delete")) {
					DataStore.delete(entity, bill.getPkValue());
				} else {
					DataStore.save(bill);
				}
			}
			return new OperationResult(true, messages);
		} catch (KDException e) {
			messages.add(e.getMessage());
			return new OperationResult(false, messages);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String status(String operation, String current) {
		switch (operation) {
			case "save":
				return current == null || current.isEmpty() ? "A" : current;
			case "submit":
				return "B";
			case "unsubmit":
			case "unaudit":
				return "A";
			case "audit":
				return "C";
			default:
				return current;
		}
	}
}
