/*
 * Refuses to save a cross-validation rule whose stored copy is system-preset; such rules ship with
 * the product and are not edited.
 */
package kd.hr.hpfs.opplugin.validators;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 跨模型校验规则：系统预置数据不可修改
 */
public class CrossIsSysValidator extends AbstractValidator {
    /**
     * Reads the stored rule rows, not the edited copies, so the preset flag is the one already in
     * the database.
     */
    private static final HRBaseServiceHelper CROSS_VALID_HELPER = new HRBaseServiceHelper("hpfs_chgcrossvalid");

    @Override
    public void validate() {
        // Collects the ids of all submitted rules so their stored copies are checked in one query
        // instead of one per rule.
        List<Long> ids = Arrays.stream(getDataEntities()).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Only stored rules with issyspreset set come back, so a rule with no stored row never
        // matches, and changing the flag on the edited copy does not let a preset rule through.
        Set<Long> sysPresetIds = Arrays.stream(CROSS_VALID_HELPER.query("id,issyspreset", new QFilter[]{
                        new QFilter("id", "in", ids), new QFilter("issyspreset", "=", Boolean.TRUE)}))
                .map(stored -> stored.getLong("id")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject rule = dataEntity.getDataEntity();
            if (sysPresetIds.contains(rule.getLong("id"))) {
                // A fatal message fails that rule alone; the %s takes the rule's name.
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("系统预置的跨模型校验规则“%s”不可修改。",
                        "CrossIsSysValidator_0", "hr-hpfs-opplugin", rule.getString("name")));
            }
        }
    }
}
