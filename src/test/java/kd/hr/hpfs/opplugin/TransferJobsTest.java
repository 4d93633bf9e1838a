/*
 * The transfer template's effect plugins and validator.
 */
package kd.hr.hpfs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Each test starts from the rows of transfer.json, seeded anew before it. Some tests seed extra
 * rows or remove config rows before running a bill.
 */
class TransferJobsTest extends OperationTestSupport {
    private static final String BILL = "hpfs_perchghdmtpl";

    @BeforeEach
    void seedTransfers() throws Exception {
        seedScenario("transfer.json");
    }

    /**
     * Returns the first row whose assignment field equals the given id. The [0] throws when no row
     * matches, so a missing row fails the test at this point rather than at an assertion.
     */
    private static DynamicObject onAssignment(String entity, long assignmentId) {
        return ORM.query(entity, new QFilter[]{new QFilter("assignment", "=", assignmentId)})[0];
    }

    @Test
    void effectSetsRelationDatesAndAppliesAChangedAssignmentSideOrClearsAnUnchangedOne() {
        // Bill 605 is effective on 2019-06-01 on assignment 301 and relation 401. Its before side
        // has change type "4", and its after side has change type "2" with admin org 82.
        seed("{\"hpfs_perchghdmtpl\": [{\"id\": 605, \"billno\": \"TR-005\", \"affaction\": 51, \"b_effectivedate\": \"2019-06-01\","
                + " \"bb_em_tid\": 201, \"bb_a_tid\": 301, \"bb_po_tid\": 401, \"bb_po_orgrelseq\": 1, \"bb_po_chgtype\": \"4\","
                + " \"ba_po_chgtype\": \"2\", \"ba_po_adminorg\": 82}]}");

        // Three bills go through effect in one call, so each must be handled on its own within a
        // batch.
        run(BILL, "effect", 604, 605, 606);

        DynamicObject bill = load(BILL, 605);
        // After effect, 605's before side is reset to "0" and its after side gets end date
        // 2019-12-31. Relation 401 itself keeps its open end 2999-12-31.
        assertEquals("0", bill.getString("bb_po_chgtype"));
        assertEquals("2019-12-31", bill.getString("ba_po_enddate"));
        assertEquals("2999-12-31", load("hrpi_empposorgrel", 401).getString("enddate"));
        // Bill 604 ends with no assignment change type. Its change record, reached through
        // affrecord, holds no parameter rows.
        assertEquals(null, load(BILL, 604).getString("bb_a_chgtype"));
        assertEquals(0, load("hpfs_chgrecord", load(BILL, 604).getLong("affrecord")).getDynamicObjectCollection("paramentry").size());
        DynamicObject changed = load("hrpi_assignment", 305);
        // Assignment 305 now holds admin org 82 and org 72. The two are compared as one pair, so a
        // failure shows both values.
        assertEquals(List.of(82L, 72L), List.of(changed.getLong("adminorg.id"), changed.getLong("org.id")));
    }

    @Test
    void earlierAssignmentStartAddsAHistoryRowOfItsOwnAssignmentAndTheTerminatedRelationEndsOnlyItsOwnSuperiorRelations() {
        // Assignment 306 of employee 202 has two history rows: 903 covers 2020-01-01 to
        // 2024-12-31, and 904 runs from 2025-01-01 and is current. Bill 607 moves the assignment
        // start earlier, to 2024-06-01, with org 72 and change type "3".
        seed("{\"hrpi_assignment\": [{\"id\": 306, \"employee\": 202, \"org\": 71, \"startdate\": \"2020-01-01\", \"assignmentstatus\": \"1\"}],"
                + " \"hrpi_assignmentmag\": [{\"id\": 903, \"employee\": 202, \"assignment\": 306, \"startdate\": \"2020-01-01\", \"enddate\": \"2024-12-31\"},"
                + " {\"id\": 904, \"employee\": 202, \"assignment\": 306, \"startdate\": \"2025-01-01\", \"enddate\": \"2999-12-31\","
                + " \"assignmentstatus\": \"1\", \"iscurrentdata\": true}], \"hpfs_perchghdmtpl\": [{\"id\": 607, \"billno\": \"TR-007\","
                + " \"affaction\": 51, \"b_effectivedate\": \"2026-12-01\", \"bb_em_tid\": 202, \"bb_a_tid\": 306, \"bb_a_chgtype\": \"3\","
                + " \"bb_a_org\": 72, \"bb_a_startdate\": \"2024-06-01\"}]}");

        // Bills 602 and 607 run in one effect call. The history and superior-relation checks below
        // therefore see both bills' changes.
        run(BILL, "effect", 602, 607);

        // History rows are found by start date. Exactly one starts on 2025-06-01; it ends on
        // 2025-12-31 and holds org 72.
        DynamicObject[] history = ORM.query("hrpi_assignmentmag", new QFilter[]{new QFilter("startdate", "=", DynamicObject.parseDate("2025-06-01"))});
        assertEquals(1, history.length);
        assertEquals("2025-12-31", history[0].getString("enddate"));
        assertEquals(72L, history[0].getLong("org.id"));
        // The row starting 2024-06-01 belongs to assignment 306 and ends on 2024-12-31. That is
        // the day before history row 904 begins on 2025-01-01.
        DynamicObject other = ORM.query("hrpi_assignmentmag", new QFilter[]{new QFilter("startdate", "=", DynamicObject.parseDate("2024-06-01"))})[0];
        assertEquals(List.of(306L, "2024-12-31"), List.of(other.getLong("assignment.id"), other.getString("enddate")));
        // Superior relation 801 ends on 2026-11-30, while 802 stays open at 2999-12-31. So only
        // some of the superior relations are ended.
        assertEquals("2026-11-30", load("hrpi_empsuprel", 801).getString("enddate"));
        assertEquals("2999-12-31", load("hrpi_empsuprel", 802).getString("enddate"));
    }

    @Test
    void newAssignmentCarriesServiceLengthAndTrialPeriod() {
        run(BILL, "effect", 601);

        // The new assignment's id is read back from the bill's after-side field ba_a_tid once
        // effect has run. The rows below are looked up by that id.
        long newAssignmentId = load(BILL, 601).getLong("ba_a_tid");
        // The old service-length row 701 ends on 2026-11-30. The new row on the new assignment
        // starts on 2026-12-01 but carries the join date 2020-01-01.
        assertEquals("2026-11-30", load("hrpi_perserlen", 701).getString("enddate"));
        DynamicObject serviceLength = onAssignment("hrpi_perserlen", newAssignmentId);
        assertEquals("2026-12-01", serviceLength.getString("startdate"));
        assertEquals("2020-01-01", serviceLength.getString("joincomdate"));
        // The trial period on the new assignment starts on 2026-12-01 with a probation time of 6.
        // The old relation 401 ends on 2026-11-30, and the new relation has admin org 82.
        DynamicObject trialPeriod = onAssignment("hrpi_trialperiod", newAssignmentId);
        assertEquals("2026-12-01", trialPeriod.getString("startdate"));
        assertEquals(6, trialPeriod.getInt("probationtime"));
        assertEquals("2026-11-30", load("hrpi_empposorgrel", 401).getString("enddate"));
        assertEquals(82L, onAssignment("hrpi_empposorgrel", newAssignmentId).getLong("adminorg.id"));
    }

    @Test
    void newServiceLengthKeepsTheOldStartWithoutTheDevParam() {
        // With config row 31 deleted before effect, the new service-length row starts on
        // 2020-01-01. In the previous test it started on 2026-12-01.
        ORM.delete("hpfs_devconfig", List.of(31L));

        run(BILL, "effect", 601);

        assertEquals("2020-01-01", onAssignment("hrpi_perserlen", load(BILL, 601).getLong("ba_a_tid")).getString("startdate"));
    }

    @Test
    void devParamFalseKeepsTheSuperiorRelations() {
        // Seeding hdm_transfer_terminate_suprel as "false" keeps superior relation 801 open at
        // 2999-12-31. When 602 runs without this row, as in the history test, that relation ends
        // on 2026-11-30.
        seed("{\"hpfs_devconfig\": [{\"businesskey\": \"hdm_transfer_terminate_suprel\", \"businessvalue\": \"false\"}]}");

        run(BILL, "effect", 602);

        assertEquals("2999-12-31", load("hrpi_empsuprel", 801).getString("enddate"));
    }

    @Test
    void newAssignmentBeforeTheLatestPrimaryStartIsRefused() {
        // New bill 603 on assignment 301, dated 2019-06-01 with after-side change type "2", is
        // refused on save. Exactly one message names 2020-01-01 as the latest primary start.
        List<String> refused = messages(run(BILL, "save", row(BILL, "{\"id\": 603, \"affaction\": 51, \"b_effectivedate\": \"2019-06-01\","
                + " \"bb_em_tid\": 201, \"bb_a_tid\": 301, \"ba_a_chgtype\": \"2\"}")));

        assertEquals(List.of("生效日期应晚于或等于当前组织分配下最新主任职开始日期\"2020-01-01\"。"), refused);
        // Saving again with the date 2020-01-01, the very date the message names, succeeds. So a
        // date equal to the latest primary start is allowed.
        assertTrue(run(BILL, "save", row(BILL, "{\"id\": 603, \"b_effectivedate\": \"2020-01-01\"}")).isSuccess());
    }
}
