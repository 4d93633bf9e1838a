/*
 * Stops a change category from being saved when its number or name already belongs to an action
 * type in hbss_actiontype. The action type already linked to the category does not count. The
 * stored categories for the whole batch are loaded once with their linked action type. Each row
 * then runs up to two action-type queries: number first, then name only if the number is clear.
 */
package kd.hr.hpfs.opplugin.validators;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 异动大类保存时校验：编码和名称不可与消息协同中的业务类型重复。
 */
public class ChgCategorySaveValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(ChgCategorySaveValidator.class);

    private static final HRBaseServiceHelper actionTypeHelper = new HRBaseServiceHelper("hbss_actiontype");
    private static final HRBaseServiceHelper chgCategoryHelper = new HRBaseServiceHelper("hpfs_chgcategory");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("id")).collect(Collectors.toList());
        // A single query for all batch ids fetches the stored linked actiontype, so the loop needs
        // no per-row lookup of the category itself.
        DynamicObject[] chgCategoryArr = chgCategoryHelper.query("id,actiontype", new QFilter("id", "in", ids).toArray());
        Map<Long, DynamicObject> dbChgCategoryMap = new HashMap<>(chgCategoryArr.length);
        for (DynamicObject chgCategory : chgCategoryArr) {
            dbChgCategoryMap.put(chgCategory.getLong("id"), chgCategory);
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            String name = dataEntity.getString("name");
            // This is null for a row with no stored category, such as one not yet saved, and then
            // neither filter gets an exclusion.
            DynamicObject dbDy = dbChgCategoryMap.get(dataEntity.getLong("id"));
            QFilter numFilter = new QFilter("number", "=", number);
            QFilter nameFilter = new QFilter("name", "=", name);
            if (!HRObjectUtils.isEmpty(dbDy)) {
                long actionTypeId = dbDy.getLong("actiontype.id");
                LOG.debug("###ChgCategorySaveValidator.validate, actionTypeId:{}", actionTypeId);
                // Only a positive linked id is excluded; when the id is zero or less, both filters
                // stay unrestricted.
                if (actionTypeId > 0) {
                    // Example: a category linked to action type 5 and sharing its number matches
                    // only 5. Excluding 5 leaves the query empty, so there is no error.
                    QFilter idFilter = new QFilter("id", "!=", actionTypeId);
                    numFilter.and(idFilter);
                    nameFilter.and(idFilter);
                }
            }
            // The number check comes first. When it finds a match, the name is never queried, so a
            // row gets at most one fatal error.
            DynamicObject[] dbActionTypeArr = actionTypeHelper.query("id", numFilter.toArray());
            String errMsg;
            if (!HRArrayUtils.isEmpty(dbActionTypeArr)) {
                errMsg = ResManager.loadKDString("编码在消息协同中有重复，请修改。",
                        "ChgCategorySaveValidator_0", "hr-hpfs-opplugin");
                addFatalErrorMessage(extendedDataEntity, errMsg);
            } else {
                // This second query runs only when no action type shares the number.
                dbActionTypeArr = actionTypeHelper.query("id", nameFilter.toArray());
                if (!HRArrayUtils.isEmpty(dbActionTypeArr)) {
                    errMsg = ResManager.loadKDString("名称在消息协同中有重复，请修改。",
                            "ChgCategorySaveValidator_1", "hr-hpfs-opplugin");
                    addFatalErrorMessage(extendedDataEntity, errMsg);
                }
            }
        }
    }

}
