/*
 * The termination template's effect, after-effect, superior-relation and rollback plugins.
 */
package kd.hr.hpfs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.OtherProductServices;

/**
 * Each test starts from the rows of termination.json, seeded anew before it. All bills are run on
 * the termination template entity in BILL.
 */
class TerminationJobsTest extends OperationTestSupport {
    private static final String BILL = "hpfs_perchgquittpl";

    @BeforeEach
    void seedTerminations() throws Exception {
        seedScenario("termination.json");
    }

    @Test
    void effectEndsTheAttachedRowsFlowsOutInvalidatesTheOtherAssignmentsAndSyncsTheOtherProducts() {
        // Effect runs on bill 681 alone. Every check below reads rows back from the store after
        // that one call.
        run(BILL, "effect", 681);

        // After effect, the bill's position entry points at relations 407 and 408 in that order.
        // The ids are read through the dotted ref path, so a change in row order fails the check.
        assertEquals(List.of(407L, 408L), load(BILL, 681).getDynamicObjectCollection("entry_b_emppos").stream()
                .map(row -> row.getLong("b_po_tid.id")).collect(Collectors.toList()));
        assertEquals("2026-11-30", load("hrpi_empcadre", 951).getString("enddate"));
        assertEquals("2026-11-30", load("hrpi_perserlen", 961).getString("enddate"));
        // The query without filters returns every person flow row. Exactly one must exist, so
        // effect writes one flow, against relation 408, with flow type "2".
        DynamicObject[] flows = ORM.query("hrpi_personflow", null);
        assertEquals(1, flows.length);
        assertEquals(408L, flows[0].getLong("empposorgrel.id"));
        assertEquals("2", flows[0].getString("flowtype"));
        assertEquals("2026-11-30", flows[0].getString("flowdate"));
        DynamicObject other = load("hrpi_assignment", 308);
        // The ended rows close on 2026-11-30, the day before the 2026-12-01 start given to the
        // other assignment 308. That assignment gets status "0", while 307 keeps "1".
        assertEquals("2026-12-01", other.getString("startdate"));
        assertEquals("0", other.getString("assignmentstatus"));
        assertEquals("1", load("hrpi_assignment", 307).getString("assignmentstatus"));
        assertEquals("2026-11-30", load("hrpi_empsuprel", 971).getString("enddate"));
        assertEquals("2026-11-30", load("hrpi_empsuprel", 972).getString("enddate"));
        // The status is one comma-separated text of codes, compared whole. The order of the codes
        // matters as much as which codes appear.
        assertEquals("61,71,51,99", load(BILL, 681).getString("perchgstatus"));
        // Each recorded call is text whose first word is the service method name. The list
        // therefore checks both which syncs ran and their order.
        assertEquals(List.of("executePersonQuitEffect", "quitNotice", "dealPersonQuit", "quitInvalidContract", "abandonSignProcess"),
                OtherProductServices.CALLS.stream().map(call -> call.split(" ")[0]).collect(Collectors.toList()));
    }

    @Test
    void switchedOffSyncsCountAsDone() {
        // Bill 682 is seeded with status "30". The after-effect then runs with the three template
        // switches tplregstatus, tplbillstatus and tplcontractstatus turned off.
        seed("{\"hpfs_perchgquittpl\": [{\"id\": 682, \"perchgstatus\": \"30\"}]}");

        run(BILL, "aftereffect", Map.of("tplregstatus", "false", "tplbillstatus", "false", "tplcontractstatus", "false"), 682);

        // With every sync off, the bill still ends with the same status text as a full effect. No
        // call to the other products is recorded, so a switched-off sync counts as done.
        assertEquals("61,71,51,99", load(BILL, 682).getString("perchgstatus"));
        assertTrue(OtherProductServices.CALLS.isEmpty());
    }

    @Test
    void rollbackIsRefusedWhileThePersonHasALaterChange() {
        // Both bills are made effective first, so the rollback has applied changes to undo.
        run(BILL, "effect", 681, 682);

        OperationResult result = run(BILL, "rollback", 681, 682);

        // Only 681 is rolled back. Bill 682 is refused with a message naming the later change of
        // the person.
        assertEquals(List.of(681L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("员工“吴十”后续发生了“调薪”，不能撤回。"));
        // Cadre row 951 has its open end date 2999-12-31 back, so 681's effect was undone.
        // Relation 409 stays at 2026-11-30.
        assertEquals("2999-12-31", load("hrpi_empcadre", 951).getString("enddate"));
        assertEquals("2026-11-30", load("hrpi_empposorgrel", 409).getString("enddate"));
    }
}
