/*
 * Operation plugin for a personnel-change onboarding template bill, working in three stages. First
 * it widens the loaded fields to every field of the bill. Before the transaction it copies the
 * pre-change employee number into the old-number field for change type "2". Inside the transaction
 * it edits the change records from ChgRecordOpHelper.getChgRecords(), found by each bill's
 * affrecord id, so that an assignment whose pre-change type was "3" gets status "1" after the
 * change. Those records are changed in place and nothing here saves them.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;

/*
 * 人事异动入职模板通用操作
 */
public final class PerChgOnbrdTplCommonOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerChgOnbrdTplCommonOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();

        // 加载单据的全部字段
        Map<String, IDataEntityProperty> allFields = billEntityType.getAllFields();
        // Every field key of the bill is added so that the properties read in the later stages,
        // such as the old number, change types and affrecord, are loaded with the data entities.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    /**
     * 操作事务执行前
     *
     * @param args 前置参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

        super.beforeExecuteOperationTransaction(args);

        // 变更类型为2且原工号为空时，用变更前工号填充原工号
        Arrays.stream(args.getDataEntities()).forEach(dataEntity -> {
            // Without this check the get and set below would address a property this bill does not
            // have.
            if (!dataEntity.containsProperty("ba_em_oldempnumber")) {
                return;
            }
            String oldEmpnumber = dataEntity.getString("ba_em_oldempnumber");
            String bbEmEmpnumber = dataEntity.getString("bb_em_empnumber");
            if (HRStringUtils.isEmpty(bbEmEmpnumber)) {
                // When the bill's own pre-change number is empty, the number on the referenced
                // pre-change employee is used instead.
                bbEmEmpnumber = dataEntity.getString("bb_em_tid.empnumber");
            }
            String chgType = dataEntity.getString("ba_em_chgtype");
            // All three conditions must hold, so a value already in the old-number field is never
            // overwritten. For example, type "2", old number empty and pre-change number "1001"
            // sets the old number to "1001".
            if (HRStringUtils.isEmpty(oldEmpnumber) && HRStringUtils.isNotEmpty(bbEmEmpnumber)
                    && "2".equals(chgType)) {
                dataEntity.set("ba_em_oldempnumber", bbEmEmpnumber);
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();

        // 更新任职状态
        updateAssignmentStatus(dataEntities);
    }

    /**
     * 变更前任职变更类型为3、变更后任职变更类型为空或0时，
     * 将变更记录中对应任职明细的变更后任职状态设置为1，并重新生成变更对比数据。
     *
     * @param dataEntities 单据信息
     */
    private void updateAssignmentStatus(DynamicObject[] dataEntities) {

        Map<Long, DynamicObject> recordObjMaps = ChgRecordOpHelper.getChgRecords();

        // A null or empty record map is treated the same as no bills: the method does nothing.
        if (dataEntities == null || dataEntities.length == 0 || recordObjMaps == null || recordObjMaps.isEmpty()) {
            return;
        }

        for (DynamicObject bill : dataEntities) {

            String bbAChgType = bill.getString("bb_a_chgtype");
            String baAChgType = bill.getString("ba_a_chgtype");

            // Goes on only when bb_a_chgtype is "3" and ba_a_chgtype is empty or "0". For example,
            // before "3" and after "" continues, while before "3" and after "1" is skipped.
            if (!(HRStringUtils.isEmpty(baAChgType) || HRStringUtils.equals("0", baAChgType))
                    || !HRStringUtils.equals("3", bbAChgType)) {
                continue;
            }

            // 获取变更记录
            Long affRecordId = bill.getLong("affrecord");
            DynamicObject chgRecord = recordObjMaps.get(affRecordId);
            long beforeAssignmentId = bill.getLong("bb_a_tid.id");

            // A zero pre-change assignment id and a missing change record are handled alike: the
            // bill is only logged and skipped.
            if (null == chgRecord || 0 == beforeAssignmentId) {
                LOG.info("###PerChgOnbrdTplEffectOp#updateAssignmentStatus-no chgRecord or beforeAssignmentId,id:{}",
                        bill.get("id"));
                continue;
            }

            // 获取变更明细中的任职
            DynamicObjectCollection entry = chgRecord.getDynamicObjectCollection("paramentry");
            for (DynamicObject entryItem : entry) {
                // Only the detail row for hrpi_assignment whose data id equals the pre-change
                // assignment id is touched.
                if (!"hrpi_assignment".equals(entryItem.getString("paramchgentity.id"))
                        || beforeAssignmentId != entryItem.getLong("paramdataid")) {
                    continue;
                }

                // 解析任职变更后的数据
                DynamicObject assignmentDy = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord,
                        entryItem.getString("paramdataafter_tag"), "hrpi_assignment");

                // 更新任职
                if (assignmentDy.containsProperty("assignmentstatus")) {
                    assignmentDy.set("assignmentstatus", "1");
                    String privacyPropJson = ChgUtils.getPrivacyPropJson();
                    String dataAfter = ChgUtils.setDataAfter(entryItem, assignmentDy, privacyPropJson);
                    // The comparison is rebuilt from the unchanged before-data and the new
                    // after-data so that it matches the edited row.
                    ChgUtils.setDataCompare(entryItem, entryItem.getString("paramdatabefore_tag"), dataAfter);
                }
                // Only the first matching row is handled; the loop stops even when the status
                // field is absent.
                break;
            }
        }
    }
}
