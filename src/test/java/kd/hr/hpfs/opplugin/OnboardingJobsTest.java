/*
 * The onboarding template's common and effect plugins.
 */
package kd.hr.hpfs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hpfs.utils.ChgUtils;

/**
 * Bills 651 and 652 come from onboarding.json. Effect ends an older employment for 651, which
 * makes it a rehire.
 */
class OnboardingJobsTest extends OperationTestSupport {
    private static final String BILL = "hpfs_perchgonbrdtpl";

    @BeforeEach
    void seedOnboarding() throws Exception {
        seedScenario("onboarding.json");
    }

    @Test
    void submitFillsTheOldNumberAndValidatesTheAssignmentInTheRecord() {
        // Submit fills each bill's old employee number. 652's record must carry an assignment
        // entry for row 306 whose after data and compare text both contain assignmentstatus.
        run(BILL, "submit", 651, 652);

        assertEquals("E005", load(BILL, 651).getString("ba_em_oldempnumber"));
        assertEquals("OLD-6", load(BILL, 652).getString("ba_em_oldempnumber"));
        DynamicObject record = load("hpfs_chgrecord", load(BILL, 652).getLong("affrecord"));
        // getParamEntryItem yields an Optional, and orElseThrow fails the test when the record has
        // no such entry.
        DynamicObject assignment = ChgUtils.getParamEntryItem(record.getDynamicObjectCollection("paramentry"), "hrpi_assignment", "1", 306L)
                .orElseThrow();
        assertTrue(assignment.getString("paramdataafter_tag").contains("\"assignmentstatus\":\"1\""));
        assertTrue(assignment.getString("paramdatacompare").contains("assignmentstatus"));
    }

    @Test
    void effectCreatesTheCandidateWritesItsDataAndEndsTheOldEmployment() {
        // Effect creates the candidate and ends the old job relation 921 on 2026-11-30, the day
        // before the 2026-12-01 entry date. It sets termination 931 to end on the entry date and
        // writes gender and birthday into person info 941.
        assertTrue(run(BILL, "effect", 651, 652).isSuccess());

        DynamicObject rehire = load(BILL, 651);
        assertEquals("2026-12-01", rehire.getString("ba_e_entrydate"));
        assertEquals("周九", rehire.getString("candidate.name"));
        assertEquals("2026-11-30", load("hrpi_empjobrel", 921).getString("enddate"));
        assertEquals("2026-12-01", load("hrpi_terminationinfo", 931).getString("enddate"));
        DynamicObject personInfo = load("hrpi_perinfo", 941);
        assertEquals("M", personInfo.getString("gender"));
        assertEquals("1990-05-01", personInfo.getString("birthday"));
        assertEquals("1", load("hrpi_assignment", 306).getString("assignmentstatus"));
    }

    @Test
    void effectLeavesABillNotDueForLater() {
        // Giving 651 a future date leaves it out while the operation still reports success. No
        // record is made, and row 921 keeps its open end date.
        seed("{\"hpfs_perchgonbrdtpl\": [{\"id\": 651, \"b_effectivedate\": \"2099-01-01\"}]}");

        assertTrue(run(BILL, "effect", 651, 652).isSuccess());

        assertEquals(0L, load(BILL, 651).getLong("affrecord"));
        assertEquals("2999-12-31", load("hrpi_empjobrel", 921).getString("enddate"));
        assertEquals("1", load("hrpi_assignment", 306).getString("assignmentstatus"));
    }
}
