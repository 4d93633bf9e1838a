/*
 * Blocks duplicate change-action names, checking each row against stored enabled actions and
 * against the other rows of the same batch. One query loads the stored enabled actions whose names
 * occur in the batch. Each row is then checked against that result, or, when none is stored,
 * against earlier rows with the same name. The operation key decides which rows are skipped and
 * whether a row may match its own stored copy.
 */
package kd.hr.hpfs.opplugin.validators;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgActionEnableValidator extends AbstractHRBizRuleBaseValidator {
    private static final HRBaseServiceHelper ACTION_HELPER = new HRBaseServiceHelper("hpfs_chgaction");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<DynamicObject> dataList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Rows are grouped by name so that the name set can drive one IN query and so that
        // duplicates within the batch can be found.
        Map<String, List<DynamicObject>> haveEnableMap = dataList.stream().collect(Collectors.groupingBy(temp -> temp.getString("name")));
        // Only stored rows with enable "1" are fetched, so disabled actions never count as a name
        // clash.
        DynamicObject[] dys = ACTION_HELPER.queryOriginalArray("id,name", new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("name", "in", haveEnableMap.keySet())});
        Map<String, List<DynamicObject>> dbEnableMap = Arrays.stream(dys).collect(Collectors.groupingBy(temp -> temp.getString("name")));
        // Each name starts as true and flips to false once the first batch row with that name has
        // been accepted.
        Map<String, Boolean> nameExist = haveEnableMap.keySet().stream().collect(Collectors.toMap(name -> name, name -> true));
        // A row whose enable value equals this is skipped. On save that is "0", so disabled rows
        // are not checked; on any other operation it is "1", so rows that are already enabled are
        // not checked.
        String enabled = "1";
        if (getOperateKey().equals("save")){
            enabled = "0";
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String name = dataEntity.getString("name");
            String enable = dataEntity.getString("enable");
            if (enable.equals(enabled)) {
                continue;
            }
            List<DynamicObject> dbExistList = dbEnableMap.get(name);
            if (!CollectionUtils.isEmpty(dbExistList)) {
                // On save, a stored match whose id equals the row's own id is not a clash. Only
                // the first stored match is compared. On other operations any stored enabled match
                // is an error.
                if (getOperateKey().equals("save") && dbExistList.get(0).getLong("id") == dataEntity.getLong("id")) {
                    continue;
                }
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“名称” 重复，请修改。", "ChgActionEnableValidator_0", "hr-hpfs-opplugin"));
            } else {
                // Example: three rows named A and no stored match gives this result: the first row
                // passes and flips the flag, and the second and third each get an error.
                List<DynamicObject> haveExistList = haveEnableMap.get(name);
                if (!CollectionUtils.isEmpty(haveExistList)) {
                    if(!nameExist.get(name)){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“名称” 重复，请修改。", "ChgActionEnableValidator_0", "hr-hpfs-opplugin"));
                    }
                    nameExist.put(name, false);
                }

            }
        }
    }
}
