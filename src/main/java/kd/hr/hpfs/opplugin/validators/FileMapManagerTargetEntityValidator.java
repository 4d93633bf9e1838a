/*
 * For personnel business bills of one fixed business app, rejects mappings where the same target
 * entity is fed both by the bill info-group entries and by the pre-hire person entries. Target
 * entities in the service's skip set are ignored. Each entry table is grouped by target entity id,
 * and every id present in both groups produces one error.
 */
package kd.hr.hpfs.opplugin.validators;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hpfs.business.application.service.fileMap.IFileMapManagerService;
import kd.sdk.hr.hpfs.common.constants.FileMapManagerConstants;

public class FileMapManagerTargetEntityValidator extends AbstractHRBizRuleBaseValidator implements FileMapManagerConstants {
	private static final Log LOG = LogFactory.getLog(FileMapManagerTargetEntityValidator.class);

	/**
	 * 取得单据关联的业务应用的属性名
	 */
	private static final String BIZAPPID_ID = "bizappid.id";

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
			return;
		}
		// 无需校验的目标实体
		Set<String> skipEntities = IFileMapManagerService.getInstance().getSkipWrapWritePersonInfoValidEntities();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			DynamicObject personnelbusinessbill = dynamicObject.getDynamicObject("personnelbusinessbill");
			// Rows without a linked bill, or whose bill has a different app id, are not checked at
			// all.
			if (Objects.nonNull(personnelbusinessbill) && "1WXB5G9/BL46".equals(personnelbusinessbill.getString(BIZAPPID_ID))) {
				// 人员信息组
				DynamicObjectCollection entryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
				//过滤掉无需校验的目标实体
				Map<String, List<DynamicObject>> targetMap = entryEntityDys.stream().filter(data ->
						Objects.nonNull(data.getDynamicObject("targetentity")) && !skipEntities.contains(data.getString("targetentity.number")))
						.collect(Collectors.groupingBy(temp -> temp.getString("targetentity.id")));
				// 人员信息组:拟入职人员
				DynamicObjectCollection entryEntityCDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity_c");
				//过滤掉无需校验的目标实体
				Map<String, List<DynamicObject>> targetCMap = entryEntityCDys.stream().filter(data ->
						Objects.nonNull(data.getDynamicObject("targetentity_c")) && !skipEntities.contains(data.getString("targetentity_c.number")))
						.collect(Collectors.groupingBy(temp -> temp.getString("targetentity_c.id")));
				// Example: target X used by two entryentity rows and one entryentity_c row
				// produces one error, built from the first row of each group.
				for (Map.Entry<String, List<DynamicObject>> targetEntry : targetMap.entrySet()) {
					String targetEntityId = targetEntry.getKey();
					if (!CollectionUtils.isEmpty(targetCMap.get(targetEntityId))) {
						DynamicObject targetDy = targetEntry.getValue().get(0);
						DynamicObject targetCDy = targetCMap.get(targetEntityId).get(0);
						String message = ResManager.loadKDString("单据信息组“%1$s”和拟入职人员信息组“%2$s”不可同时与人员信息组“%3$s”建立映射配置，请调整。",
								"FileMapManagerTargetEntityValidator_0", "hr-hpfs-opplugin", targetDy.getString("billinfogroup"),
								targetCDy.getString("sourceentity_c.name"), targetDy.getString("targetentity.name"));
						addErrorMessage(dataEntity, message);
					}
				}
			}
		}
	}

}
