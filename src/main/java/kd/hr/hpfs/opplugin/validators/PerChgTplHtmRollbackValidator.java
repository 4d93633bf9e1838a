/*
 * Stops a change record from being revoked when the same person has later changes. It loads the
 * records referenced by each entity's "affrecord" and collects their global person ids. It then
 * loads all of those persons' records with datastatus "1", "0" or "2", excluding the
 * CHG_CATEGORY_INFO_CHANGE category, passes them through ChgUtils.filterRollBackChgRecords and
 * groups them by person. For each entity it keeps that person's records that are not effective
 * earlier and have a later modify time, excluding the record itself. Each distinct action name
 * becomes a fatal error. Any stage that yields nothing ends validation early with no errors.
 */
package kd.hr.hpfs.opplugin.validators;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;
import kd.sdk.hr.hpfs.utils.ChgUtils;

/**
 * 人员变动记录撤回校验：员工后续已发生其他变动时不允许撤回
 */
public class PerChgTplHtmRollbackValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(PerChgTplHtmRollbackValidator.class);

    /**
     * Records whose chgaction category id equals this value are excluded from the later-change
     * query, so they can never block a revoke.
     */
    private static final long CHG_CATEGORY_INFO_CHANGE = 1240L;
    private static final String CHG_CATEGORY_ID = "chgaction.chgcategory.id";

    @Override
    public void validate() {

        // 所有待撤回的业务数据变动记录
        List<Long> chgRecordIds = Arrays.stream(getDataEntities())
                .map(item -> item.getDataEntity().getLong("affrecord"))
                .filter(recordId -> recordId != 0)
                .collect(Collectors.toList());
        LOG.info("chgRecordIds:{}", chgRecordIds);

        DynamicObject[] billChgRecords = ChgRecordRepository.load(String.join(",",
                "employee.globalperson.id", "employee", "effecttime", "modifytime"),
                new QFilter[]{new QFilter("id", "in", chgRecordIds)});

        if (billChgRecords.length == 0) {
            return;
        }

        Map<Long, DynamicObject> billChgRecordMap = Arrays.stream(billChgRecords)
                .collect(Collectors.toMap(record -> record.getLong("id"), record -> record, (v1, v2) -> v1));

        //所有的参与交叉校验的人员
        List<Long> globalPersonIds = Arrays.stream(billChgRecords).map(record -> record.getLong("employee.globalperson.id"))
                .filter(personId -> personId != 0L).collect(Collectors.toList());

        if (globalPersonIds.isEmpty()) {
            return;
        }

        LOG.info("globalPersonIds:{}", globalPersonIds);

        //当前人员的变更记录
        DynamicObject[] chgRecords = ChgRecordRepository.load(String.join(",", "recordrevoked", "modifytime",
                        "employee.globalperson.id", "effecttime", "modifytime", "chgaction"),
                new QFilter[]{
                        new QFilter("employee.globalperson.id", "in", globalPersonIds),
                        // 有效单据
                        new QFilter("datastatus", "in", Lists.newArrayList("1", "0", "2")),
                        // 排除信息变更业务类型
                        new QFilter(CHG_CATEGORY_ID, "!=", CHG_CATEGORY_INFO_CHANGE)});

        List<DynamicObject> chgRecordList = ChgUtils.filterRollBackChgRecords(chgRecords);

        if (CollectionUtils.isEmpty(chgRecordList)) {
            return;
        }

        //人员所有变更记录
        Map<Long, List<DynamicObject>> globalPersonChgRecordModMap = chgRecordList.stream()
                .collect(Collectors.groupingBy(record -> record.getLong("employee.globalperson.id")));

        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long chgRecordId = dataEntity.getLong("affrecord");
            DynamicObject chgRecord = billChgRecordMap.get(chgRecordId);
            // An entity whose record was not loaded has nothing to compare and passes.
            if (chgRecord == null) {
                continue;
            }
            String employeeName = chgRecord.getString("employee.name");

            List<DynamicObject> chgRecordDys = globalPersonChgRecordModMap.get(chgRecord.getLong("employee.globalperson.id"));
            // No remaining records for this person means there are no later changes, so the revoke
            // is allowed.
            if (chgRecordDys == null) {
                continue;
            }
            Date effectDate = chgRecord.getDate("effecttime");
            Date modifyTime = chgRecord.getDate("modifytime");
            List<DynamicObject> effectAfterChgRecords = chgRecordDys.stream()
                    //生效日不早于待撤回的业务数据变动记录的生效日期
                    .filter(dy -> !HRDateTimeUtils.dayBefore(dy.getDate("effecttime"), effectDate)
                            //最后修改时间晚于待撤回的业务数据变动记录的最后修改时间
                            && HRDateTimeUtils.dateDiff(modifyTime, dy.getDate("modifytime")) > 0)
                    //过滤掉待撤回的单据
                    .filter(dy -> dy.getLong("id") != chgRecordId)
                    .sorted(Comparator.comparing(dy -> dy.getDate("effecttime"), Comparator.reverseOrder()))
                    .sorted(Comparator.comparing(dy -> dy.getDate("modifytime"), Comparator.reverseOrder()))
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(effectAfterChgRecords)) {
                continue;
            }

            // Collecting into a Set merges duplicates, so two later records with the same action
            // name produce a single message.
            Set<String> errorMessages = effectAfterChgRecords.stream()
                    .map(effectAfterChgRecord -> ResManager.loadKDString(
                            "员工“%1$s”后续发生了“%2$s”，不能撤回。", "PerChgTplHtmRollbackValidator_1", "hr-hpfs-opplugin",
                            employeeName, effectAfterChgRecord.getString("chgaction.name")))
                    .collect(Collectors.toSet());
            // Fatal messages are used, and each distinct later action is reported on this entity.
            errorMessages.forEach(errorMessage -> addFatalErrorMessage(extendedDataEntity, errorMessage));
        }
    }
}
