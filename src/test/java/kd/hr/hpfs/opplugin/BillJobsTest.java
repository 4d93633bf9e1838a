/*
 * The personnel change bill jobs on the base template: save, submit, take effect, retry, after
 * effect and roll back, with the change records behind them.
 */
package kd.hr.hpfs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.hr.hpfs.opplugin.op.tpl.ChgRecordEffectValidator;

/**
 * Each test starts from the rows of bill.json, on a store that OperationTestSupport empties first.
 * Bills 501 to 506 are bills of the base template, and each test seeds only the fields it needs on
 * top of them.
 */
class BillJobsTest extends OperationTestSupport {
    private static final String BILL = "hpfs_perchgtpl";

    @BeforeEach
    void seedBills() throws Exception {
        seedScenario("bill.json");
    }

    /**
     * Follows a bill's affrecord id to its change record. A bill without a record reads affrecord
     * as 0, which the 0L assertions rely on.
     */
    private static DynamicObject record(long billId) {
        return load("hpfs_chgrecord", load(BILL, billId).getLong("affrecord"));
    }

    @Test
    void saveFillsTheDataSourceAndRefusesADeletedEmployee() {
        // The option webapitag_of_datasource reaches the save plugins as an operate variable. 503
        // is the bill whose employee was deleted, so only 501 and 502 are saved.
        OperationResult result = run(BILL, "save", Map.of("webapitag_of_datasource", "true"), 501, 502, 503);

        assertEquals(List.of(501L, 502L), result.getSuccessPkIds());
        assertEquals(List.of("操作失败，人员数据已被删除，可能是入职撤回导致，请检查数据。"), messages(result));
        assertEquals("2", load(BILL, 501).getString("initdatasource"));
        assertEquals("1", load(BILL, 502).getString("initdatasource"));
    }

    @Test
    void saveRefusesABillThatABlockingRulePairsWithALiveChange() {
        // Submitting 501 first makes its change live. The new bill 504, for the same action 51 and
        // employee 201, then meets the blocking rule and is refused with a message that names
        // PC-001.
        run(BILL, "submit", 501);

        OperationResult result = run(BILL, "save", row(BILL, "{\"id\": 504, \"affaction\": 51, \"bb_em_tid\": 201, \"bb_a_tid\": 301,"
                + " \"billno\": \"PC-004\", \"b_effectivedate\": \"2026-12-05\"}"));

        assertEquals(List.of("检测到“张三”已发生调岗（PC-001），不可发起调岗。"), messages(result));
    }

    @Test
    void savingASubmittedBillReassemblesItsRecord() {
        // After submit the bill owns a record. Saving it again must rebuild that record's param
        // entry from the edited fields, here the new start date, while the record keeps data
        // status 0.
        run(BILL, "submit", 501);

        assertTrue(run(BILL, "save", row(BILL, "{\"id\": 501, \"bb_po_adminorg\": 81, \"bb_po_startdate\": \"2020-02-01\"}")).isSuccess());

        DynamicObject entry = record(501).getDynamicObjectCollection("paramentry").get(0);
        assertTrue(entry.getString("paramdataafter_tag").contains("\"startdate\":\"2020-02-01\""));
        assertEquals("0", record(501).getString("datastatus"));
    }

    @Test
    void submitKeepsOneRecordPerBillAndRefusesAnotherOrg() {
        // 502's employee lies outside the bill's personnel org scope, so 502 is refused. 501 gets
        // one record whose single param entry points at row 401 of hrpi_empposorgrel.
        OperationResult result = run(BILL, "submit", 501, 502);

        assertEquals(List.of(501L), result.getSuccessPkIds());
        assertEquals(List.of("人员不在单据的人事管理组织的管理权限范围内。"), messages(result));
        DynamicObject record = record(501);
        assertEquals("0", record.getString("datastatus"));
        assertEquals(201L, record.getLong("employee.id"));
        DynamicObject entry = record.getDynamicObjectCollection("paramentry").get(0);
        assertEquals("hrpi_empposorgrel", entry.getString("paramchgentity.id"));
        assertEquals("1", entry.getString("paramchgmode"));
        assertEquals(401L, entry.getLong("paramdataid"));
    }

    @Test
    void submitFailsTheBatchWhenARecordCannotBeSaved() {
        // Bill 505 names a position row but no employee, so its change record cannot be saved.
        seed("{\"hpfs_perchgtpl\": [{\"id\": 505, \"billno\": \"PC-005\", \"affaction\": 51, \"bb_po_tid\": 401, \"bb_po_chgtype\": \"3\"}]}");

        OperationResult result = run(BILL, "submit", 501, 505);

        // One failed record fails the whole batch. 501 keeps no affrecord and no change record is
        // stored, so the records of a batch are saved together or not at all.
        assertFalse(result.isSuccess());
        assertEquals("当前批次单据的事务变动记录保存失败，异常信息: 请填写“员工”。。", result.getMessage());
        assertEquals(0L, load(BILL, 501).getLong("affrecord"));
        assertEquals(0, ORM.query("hpfs_chgrecord", null).length);
    }

    @Test
    void effectChangesTheTargetRowsAndMarksTheBillSuccessful() {
        // Effect moves row 401 from adminorg 81, the value the rollback test restores, to 82. It
        // sets the record's data status to 1, the bill status to C, and puts 99 among the bill's
        // status codes.
        OperationResult result = run(BILL, "effect", 501);

        assertTrue(result.isSuccess());
        assertEquals(82L, load("hrpi_empposorgrel", 401).getLong("adminorg.id"));
        assertEquals("1", record(501).getString("datastatus"));
        DynamicObject bill = load(BILL, 501);
        assertEquals("C", bill.getString("billstatus"));
        assertTrue(bill.getString("perchgstatus").contains("99"));
    }

    @Test
    void effectFailsTheRecordWhoseUpdatedRowIsGone() {
        // Bill 502 is pointed at position row 499, which the store does not hold, as the error
        // text in the last test confirms.
        seed("{\"hpfs_perchgtpl\": [{\"id\": 502, \"emporg\": 71, \"bb_po_tid\": 499}]}");

        OperationResult result = run(BILL, "effect", 501, 502);

        // Only 502 fails. Its status codes become just 40, its record gets data status 2, and the
        // entry's error message contains the row id. 501 still succeeds in the same batch.
        assertEquals(List.of(501L), result.getSuccessPkIds());
        assertEquals(List.of("PC-002： 单据事务变动记录生效失败，请查看事务变动记录。"), messages(result));
        assertEquals("40", load(BILL, 502).getString("perchgstatus"));
        assertEquals("2", record(502).getString("datastatus"));
        assertTrue(record(502).getDynamicObjectCollection("paramentry").get(0).getString("paramerrormsg").contains("499"));
    }

    @Test
    void effectLeavesOutFutureBillsUnlessTheirOrgAllowsIt() {
        // Both bills get a future date. The value 72 splits into the set {"72"}, and
        // getFutureEffectConfigMap compares each bill's org id as a string against that set, so
        // only a bill in org 72 may take effect now.
        seed("{\"hpfs_perchgtpl\": [{\"id\": 501, \"b_effectivedate\": \"2099-01-01\"}, {\"id\": 502, \"b_effectivedate\": \"2099-01-01\"}],"
                + " \"hpfs_devconfig\": [{\"businesskey\": \"perchg_future_effect_orgs\", \"businessvalue\": \"72\"}]}");
        // Only 502 is moved into org 72, so 501 stays a future bill that must wait.
        seed("{\"hpfs_perchgtpl\": [{\"id\": 502, \"org\": 72}]}");

        run(BILL, "effect", 501, 502);

        // 501 is left out entirely: it gets no record and no status codes, and row 401 stays at
        // 81. 502 takes effect and moves row 402 to 82.
        assertEquals(0L, load(BILL, 501).getLong("affrecord"));
        assertEquals(null, load(BILL, 501).getString("perchgstatus"));
        assertEquals(81L, load("hrpi_empposorgrel", 401).getLong("adminorg.id"));
        assertEquals("1", record(502).getString("datastatus"));
        assertEquals(82L, load("hrpi_empposorgrel", 402).getLong("adminorg.id"));
    }

    @Test
    void effectGoesOnWhenAFutureBillOfAnAllowedOrgFails() {
        // 502 is future dated but belongs to the allowed org 72. It points at the absent row 499,
        // so it is taken into the effect run and fails there.
        seed("{\"hpfs_perchgtpl\": [{\"id\": 502, \"org\": 72, \"emporg\": 71, \"b_effectivedate\": \"2099-01-01\", \"bb_po_tid\": 499}],"
                + " \"hpfs_devconfig\": [{\"businesskey\": \"perchg_future_effect_orgs\", \"businessvalue\": \"72\"}]}");

        OperationResult result = run(BILL, "effect", 501, 502);

        // The batch reports failure, yet 501 still ends with 51,99. 502's failure only gives it
        // status 40 and record status 2.
        assertFalse(result.isSuccess());
        assertEquals(List.of("PC-002： 单据事务变动记录生效失败，请查看事务变动记录。"), messages(result));
        assertEquals(List.of(501L), result.getSuccessPkIds());
        assertEquals("51,99", load(BILL, 501).getString("perchgstatus"));
        assertEquals("40", load(BILL, 502).getString("perchgstatus"));
        assertEquals("2", record(502).getString("datastatus"));
    }

    @Test
    void retryRefusesUnexecutedSuccessfulAndRunningBillsAndRunsAFailedOne() {
        // Each bill gets a status for the retry to judge: 501 not yet executed, 506 already
        // successful, 504 still running, and 502 failed with bill status C.
        seed("{\"hpfs_perchgtpl\": [{\"id\": 501, \"perchgstatus\": \"10\"}, {\"id\": 506, \"billno\": \"PC-006\", \"perchgstatus\": \"99\"},"
                + " {\"id\": 504, \"billno\": \"PC-004\", \"perchgstatus\": \"20\"},"
                + " {\"id\": 502, \"emporg\": 71, \"perchgstatus\": \"40\", \"billstatus\": \"C\"}]}");

        OperationResult result = run(BILL, "donothing_retry", 501, 506, 504, 502);

        // There is one message for each refused bill, in the order 501, 506, 504. The messages say
        // that only approved, failed bills may be retried, that the data is already synced, and
        // that it is still syncing. The failed 502 runs again and moves row 402 to 82.
        assertEquals(List.of("只允许重新同步单据状态为“审批通过“且同步失败的数据。", "数据已同步成功，请勿重复操作。",
                "数据正在同步中，请稍后查看同步结果。"), messages(result));
        assertEquals(List.of(502L), result.getSuccessPkIds());
        assertEquals(82L, load("hrpi_empposorgrel", 402).getLong("adminorg.id"));
    }

    @Test
    void afterEffectMakesBillsWithoutFailureSuccessfulAndReleasesTheLocks() {
        // The outcome follows the rule of tryUpdatePerChgStatusSuccess. 501, holding only 30, is
        // made successful. 502's extra 62 counts as a failure and keeps it unchanged. 503's 10 is
        // not yet in effect.
        seed("{\"hpfs_perchgtpl\": [{\"id\": 501, \"perchgstatus\": \"30\"}, {\"id\": 502, \"perchgstatus\": \"30,62\"},"
                + " {\"id\": 503, \"perchgstatus\": \"10\"}]}");

        run(BILL, "aftereffect", 501, 502, 503);

        assertEquals("51,99", load(BILL, 501).getString("perchgstatus"));
        assertEquals("30,62", load(BILL, 502).getString("perchgstatus"));
        assertEquals("10", load(BILL, 503).getString("perchgstatus"));
        // tryLock succeeds only when nothing still holds the bill's lock, so this proves that
        // aftereffect released the locks of 501 and 502. unlock frees them again.
        for (String key : List.of("hpfs/perchgbill/501", "hpfs/perchgbill/502")) {
            DLock lock = DLock.create(key);
            assertTrue(lock.tryLock());
            lock.unlock();
        }
    }

    @Test
    void rollbackPutsBackTheRowsAndRevokesTheRecord() {
        // Effect runs first because rollback accepts only a changed record. Afterwards row 401 is
        // back at 81 and the record is flagged as revoked.
        run(BILL, "effect", 501);

        assertTrue(run(BILL, "rollback", 501).isSuccess());

        assertEquals(81L, load("hrpi_empposorgrel", 401).getLong("adminorg.id"));
        assertTrue(record(501).getBoolean("recordrevoked"));
    }

    @Test
    void rollbackRefusesARecordNotChangedAndOneWithALaterChange() {
        // A record that is submitted but not yet in effect is refused, because only changed
        // records may be rolled back.
        run(BILL, "submit", 501);
        assertEquals(List.of("单据编号：“PC-001”，只能撤回状态为“已变更”的数据。"), messages(run(BILL, "rollback", 501)));

        run(BILL, "effect", 501);
        // Record 991 is a later, effective change of the same employee and action. Rolling back
        // 501 out of order is therefore refused, and row 401 stays at 82.
        seed("{\"hpfs_chgrecord\": [{\"id\": 991, \"billno\": \"PC-009\", \"employee\": 201, \"chgaction\": 51, \"chgcategory\": 91,"
                + " \"datastatus\": \"1\", \"modifytime\": \"2099-01-01\"}]}");

        assertEquals(List.of("单据编号：“PC-001”，员工“张三”存在生效的“调岗”业务，请按照顺序依次撤回。"), messages(run(BILL, "rollback", 501)));
        assertEquals(82L, load("hrpi_empposorgrel", 401).getLong("adminorg.id"));
    }

    @Test
    void forcedRollbackTakesLaterInformationChangesAlong() {
        run(BILL, "effect", 501);
        long recordId = load(BILL, 501).getLong("affrecord");
        // Category 92 is an information change. A plain rollback of 501's record succeeds but
        // leaves the later record 991 unrevoked.
        seed("{\"hpfs_chgcategory\": [{\"id\": 92, \"name\": \"信息变更\", \"chgevent\": 1120}],"
                + " \"hpfs_chgrecord\": [{\"id\": 991, \"billno\": \"PC-009\", \"employee\": 201, \"chgaction\": 51, \"chgcategory\": 92,"
                + " \"datastatus\": \"1\", \"modifytime\": \"2099-01-01\"}]}");

        assertTrue(run("hpfs_chgrecord", "rollback", recordId).isSuccess());
        assertFalse(load("hpfs_chgrecord", 991).getBoolean("recordrevoked"));

        // The bill is put back in effect so that the same record id can be rolled back again. This
        // time the force option is set, and it revokes 991 as well.
        run(BILL, "effect", 501);
        assertTrue(run("hpfs_chgrecord", "rollback", Map.of("force", "true"), recordId).isSuccess());
        assertTrue(load("hpfs_chgrecord", 991).getBoolean("recordrevoked"));
    }

    @Test
    void effectResultCheckJoinsTheErrorsOfRecordsNotChanged() {
        // 501 takes effect while 502, pointed at the absent row 499, fails, so 502's record is
        // never changed.
        run(BILL, "effect", 501);
        seed("{\"hpfs_perchgtpl\": [{\"id\": 502, \"emporg\": 71, \"bb_po_tid\": 499}]}");
        run(BILL, "effect", 502);
        ChgRecordEffectValidator validator = new ChgRecordEffectValidator();

        // A set that holds only changed records passes without a throw. Adding 502's record
        // throws, and the message joins the bill-level text and the entry error with a semicolon.
        validator.validate(Set.of(record(501).getLong("id")));
        KDBizException error = assertThrows(KDBizException.class,
                () -> validator.validate(Set.of(record(501).getLong("id"), record(502).getLong("id"))));

        assertEquals("单据编号：“PC-002”，事务变动记录生效失败。;“任职经历”的数据499已不存在，无法变更。", error.getMessage());
    }
}
