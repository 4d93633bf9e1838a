/*
 * Checks whether the change records behind the selected bills could be rolled back, without
 * performing the rollback. It collects each bill's affrecord ID and runs a validate-only rollback
 * on hpfs_chgrecord with those IDs. Any errors that come back are keyed by record ID, mapped back
 * to bills through the bill-to-record map, and attached to the matching bills as fatal errors.
 */
package kd.hr.hpfs.opplugin.validators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.utils.ChgUtils;

/**
 * 人员异动模板撤回操作 校验器
 */
public class PerChgTplRollbackValidator extends AbstractValidator {
	private static final Log LOG = LogFactory.getLog(PerChgTplRollbackValidator.class);

	@Override
	public void validate() {
		// 默认 忽略提示
		String ignoreWarn = getOption().getVariables().get("ignorewarn");
		// A missing or empty ignorewarn variable becomes "true", so warnings from the record check
		// are ignored unless the caller sets another value.
		ignoreWarn = HRStringUtils.isEmpty(ignoreWarn) ? "true" : ignoreWarn;
		DynamicObject[] perChgBills = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity)
				.toArray(DynamicObject[]::new);
		// 单据ID-记录ID用于关联错误信息
		Map<Object, Object> billIdAndRecordIdMap = Arrays.stream(perChgBills)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, bill -> bill.getLong("affrecord"), (v1, v2) -> v1));
		LOG.info("billIdAndRecordIdMap:{}", billIdAndRecordIdMap);

		OperationResult operationResult = ChgUtils.executeOperateOnlyValidate(billIdAndRecordIdMap.values().toArray(),
				"hpfs_chgrecord", "rollback", ignoreWarn);
		if (!operationResult.isSuccess()) {
			// 构建校验错误消息
			Map<Object, List<String>> errorInfosMap = new HashMap<>(16);
			List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
			if (CollectionUtils.isNotEmpty(operateInfos)) {
				operateInfos.forEach(operateInfo -> {
					Object recordId = operateInfo.getPkValue();
					// Several messages can share one record ID, so they are collected into a list
					// rather than overwriting each other.
					if (!errorInfosMap.containsKey(recordId)) {
						errorInfosMap.put(recordId, new ArrayList<>());
					}
					errorInfosMap.get(recordId).add(operateInfo.getMessage());
				});
			}
			Arrays.stream(getDataEntities()).forEach(dataEntity -> {
				Object billId = dataEntity.getBillPkId();
				Object recordId = billIdAndRecordIdMap.get(billId);
				// A bill whose record produced no error gets no message; if two bills point to the
				// same record, both receive all of its messages.
				if (errorInfosMap.containsKey(recordId)) {
					errorInfosMap.get(recordId).forEach(errorInfo -> {
						this.addFatalErrorMessage(dataEntity, errorInfo);
					});
				}
			});
		}
	}
}
