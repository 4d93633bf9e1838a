/*
 * The start: the runner on the example scenario prints each result and the stored rows.
 */
package kd.hr.hpfs.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.ScenarioRunner;

/**
 * Every test here builds its own buffer and reads the scenario file from the working directory. It
 * relies on nothing shared with the other tests.
 */
class RunnerTest extends OperationTestSupport {

    @Test
    void exampleScenarioPrintsResultsMessagesAndStoredRows() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ScenarioRunner.run(JsonParser.parseString(Files.readString(Path.of("scenarios", "example.json"))).getAsJsonObject(),
                new PrintStream(out, true, StandardCharsets.UTF_8));

        String printed = out.toString(StandardCharsets.UTF_8);
        // The checks match substrings only. The list of successful ids must start with 21 but may
        // hold more ids after it, even though the result as a whole reports success=false.
        assertTrue(printed.contains("#1 hpfs_chgcategory save: success=false, successIds=[21, "));
        assertTrue(printed.contains("[FatalError] row 1001: 编码在消息协同中有重复，请修改。"));
        assertTrue(printed.contains("[FatalError] row 1002: 名称在消息协同中有重复，请修改。"));
        // The stored row is matched as compact JSON with its fields in this order and no spaces. A
        // change in field order or spacing in what the runner prints fails this check even when
        // the values are right.
        assertTrue(printed.contains("{\"id\":21,\"number\":\"TRANSFER\",\"name\":\"调动（修改）\",\"actiontype\":12}"));
    }
}
