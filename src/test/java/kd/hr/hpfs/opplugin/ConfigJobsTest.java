/*
 * The configuration and base-data jobs: development parameters, function versions, change
 * categories, change actions, cross-validation rules and file mappings.
 */
package kd.hr.hpfs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;
import kd.sdk.hr.hpfs.business.config.service.IDevParamConfigService;

/**
 * One service instance is shared by all tests. OperationTestSupport resets the store and
 * HRAppCache before each test.
 */
class ConfigJobsTest extends OperationTestSupport {
    private static final IDevParamConfigService DEV_PARAMS = IDevParamConfigService.getInstance();

    @Test
    void savedDevParamIsReadAnewNotFromTheCache() throws Exception {
        seedScenario("config.json");
        // The first read returns enddate, the seeded value of row 31, and may cache it. The read
        // after the save must return the new value, so the save cannot leave the old one in place.
        assertEquals("enddate", DEV_PARAMS.queryBusinessValueByBusinessKey("perserlen_startdate_field"));

        assertTrue(run("hpfs_devconfig", "save", row("hpfs_devconfig", "{\"id\": 31, \"businessvalue\": \"startdate\"}")).isSuccess());

        assertEquals("startdate", DEV_PARAMS.queryBusinessValueByBusinessKey("perserlen_startdate_field"));
    }

    @Test
    void deletedDevParamIsGoneWithItsCacheEntry() throws Exception {
        seedScenario("config.json");
        assertEquals("enddate", DEV_PARAMS.queryBusinessValueByBusinessKey("perserlen_startdate_field"));

        // Delete must remove both the row and its cached value, which is why the later read yields
        // null.
        assertTrue(run("hpfs_devconfig", "delete", 31).isSuccess());

        assertNull(load("hpfs_devconfig", 31));
        assertNull(DEV_PARAMS.queryBusinessValueByBusinessKey("perserlen_startdate_field"));
    }

    @Test
    void functionVersionSaveChecksEntriesAndOneEffectiveVersion() throws Exception {
        seedScenario("config.json");
        // Row 2 of the layout entry has an empty function code and no layout code. Each missing
        // value gets its own message that names the row.
        OperationResult entries = run("hpfs_functionversion", "save", row("hpfs_functionversion",
                "{\"id\": 41, \"entryentity\": [{\"functioncode\": \"F1\", \"layoutentity\": \"L1\"}, {\"functioncode\": \"\"}]}"));
        assertEquals(List.of("功能点布局分录第2行，功能点编码不能为空", "功能点布局分录第2行，布局编码不能为空"), messages(entries));

        // Once row 41 is effective, a new effective version of the same entity, hom_onbrdinfo, is
        // refused.
        assertTrue(run("hpfs_functionversion", "save", row("hpfs_functionversion", "{\"id\": 41, \"effective\": true}")).isSuccess());
        OperationResult second = run("hpfs_functionversion", "save", row("hpfs_functionversion",
                "{\"entityobject\": \"hom_onbrdinfo\", \"version\": \"2\", \"effective\": true}"));
        assertEquals(List.of("同一实体编码下只允许存在一条生效记录，请检查数据"), messages(second));
        String newEffective = "{\"entityobject\": \"hr_x\", \"effective\": true}";
        // Two new effective rows for hr_x in one batch show that the uniqueness check also sees
        // rows of the same batch: one is saved and the other is refused.
        OperationResult batch = run("hpfs_functionversion", "save", row("hpfs_functionversion", newEffective), row("hpfs_functionversion", newEffective));
        assertEquals(List.of("同一实体编码下只允许存在一条生效记录，请检查数据"), messages(batch));
        assertEquals(1, batch.getSuccessPkIds().size());
    }

    @Test
    void effectiveVersionOneOfOnboardingKeepsOneForbidRow() throws Exception {
        seedScenario("config.json");
        // Saving the effective version 41 twice still leaves one forbid row, so a repeated save
        // adds no duplicate. Changing the version to 2 removes that row.
        run("hpfs_functionversion", "save", row("hpfs_functionversion", "{\"id\": 41, \"effective\": true}"));
        run("hpfs_functionversion", "save", 41);
        assertEquals(1, ORM.query("hrcs_entityforbid", null).length);
        assertEquals("hom_onbrdinfo", ORM.query("hrcs_entityforbid", null)[0].getString("entitytypeid.number"));

        run("hpfs_functionversion", "save", row("hpfs_functionversion", "{\"id\": 41, \"version\": \"2\"}"));

        assertEquals(0, ORM.query("hrcs_entityforbid", null).length);
    }

    @Test
    void onlyNonEffectiveFunctionVersionIsDeleted() throws Exception {
        seedScenario("config.json");
        seed("{\"hpfs_functionversion\": [{\"id\": 42, \"entityobject\": \"hr_x\", \"effective\": true}]}");

        // 41 is not effective and is deleted. 42, seeded as effective, is refused and kept.
        OperationResult result = run("hpfs_functionversion", "delete", 41, 42);

        assertEquals(List.of(41L), result.getSuccessPkIds());
        assertNull(load("hpfs_functionversion", 41));
        assertEquals(List.of("不允许删除已生效的记录，请先将记录设为未生效后再删除"), messages(result));
    }

    @Test
    void changeActionNamesStayUniqueOnSaveAndEnable() throws Exception {
        seedScenario("config.json");
        // The four rows are 51 renamed to 调动, a new 调动, and two new 晋升. One row of each name is
        // saved, 51 among them, and each duplicate gets a message.
        OperationResult save = run("hpfs_chgaction", "save", row("hpfs_chgaction", "{\"id\": 51, \"name\": \"调动\"}"),
                row("hpfs_chgaction", "{\"name\": \"调动\"}"), row("hpfs_chgaction", "{\"name\": \"晋升\"}"),
                row("hpfs_chgaction", "{\"name\": \"晋升\"}"));
        assertEquals(2, save.getSuccessPkIds().size());
        assertTrue(save.getSuccessPkIds().contains(51L));
        assertEquals(2, messages(save).size());

        // Enable checks names as well: the disabled row 53, named 调动, clashes with 51. 52 has no
        // clash and is enabled with value 1.
        seed("{\"hpfs_chgaction\": [{\"id\": 53, \"name\": \"调动\", \"enable\": \"0\"}]}");
        assertEquals(List.of("“名称” 重复，请修改。"), messages(run("hpfs_chgaction", "enable", 53)));
        assertTrue(run("hpfs_chgaction", "enable", 52).isSuccess());
        assertEquals("1", load("hpfs_chgaction", 52).getString("enable"));
    }

    @Test
    void rowsWithoutAKeyOrNameAreRefusedAndTheOthersSaved() {
        // This test does not seed the store. A row missing its required key or name is refused on
        // its own, and the other row of the same batch is saved.
        OperationResult params = run("hpfs_devconfig", "save", row("hpfs_devconfig", "{\"businesskey\": \"k\", \"businessvalue\": \"v\"}"),
                row("hpfs_devconfig", "{\"businessvalue\": \"v\"}"));
        OperationResult actions = run("hpfs_chgaction", "save", row("hpfs_chgaction", "{\"name\": \"晋升\"}"), row("hpfs_chgaction", "{}"));

        assertEquals(List.of("请填写“业务标识”。"), messages(params));
        assertEquals(1, params.getSuccessPkIds().size());
        assertEquals(List.of("请填写“名称”。"), messages(actions));
        assertEquals(1, actions.getSuccessPkIds().size());
    }

    @Test
    void crossRuleSkipsMustInputButKeepsSystemPresetRules() throws Exception {
        seedScenario("config.json");

        // Row 61 is a system preset rule, so any change to it is refused and its stored
        // crossvalidnoti stays null. The new row with only crossvalidres saves, because
        // required-input checks are skipped here.
        OperationResult result = run("hpfs_chgcrossvalid", "save", row("hpfs_chgcrossvalid", "{\"id\": 61, \"crossvalidnoti\": \"1\"}"),
                row("hpfs_chgcrossvalid", "{\"crossvalidres\": \"1\"}"));

        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(List.of("系统预置的跨模型校验规则“预置规则”不可修改。"), messages(result));
        assertNull(load("hpfs_chgcrossvalid", 61).getString("crossvalidnoti"));
    }

    @Test
    void fileMappingReportsEveryBrokenCheckAndSavesACleanOne() throws Exception {
        seedScenario("filemapping.json");
        // The rows of operation 0 are built the way the scenario runner builds them, so a row can
        // be matched by primary key afterwards.
        Object[] rows = scenarioRows("filemapping.json", 0);

        OperationResult result = run("hpfs_filemapmanager", "save", rows);

        assertEquals(List.of(((DynamicObject) rows[1]).getPkValue()), result.getSuccessPkIds());
        List<String> levels = result.getValidateInfos().stream().map(OperateErrorInfo::getLevel).map(ErrorLevel::name)
                .collect(Collectors.toList());
        // The checks report in this order, each with its own level. Only rows[1] passes all of
        // them. Message 2 names the effective date field and message 5 names the birth date.
        assertEquals(List.of("Error", "FatalError", "FatalError", "FatalError", "Warning", "FatalError", "FatalError"), levels);
        assertTrue(messages(result).get(2).contains("生效日期(b_effectivedate)"));
        assertTrue(messages(result).get(5).contains("出生日期"));
    }

    @Test
    void fileMappingMessagesNameBillFieldsByTheirStoredTextWhereTheEntityGivesNoName() throws Exception {
        seedScenario("filemapping.json");

        // Both source fields write into person info with the same target, 81. The message must
        // name them by their stored sourcefield text, joined with 、, because the entity gives no
        // name for these bill field tags.
        OperationResult result = run("hpfs_filemapmanager", "save", row("hpfs_filemapmanager", "{\"number\": \"M\", \"name\": \"映射\","
                + " \"personnelbusinessbill\": \"hpfs_perchgonbrdtpl\", \"entryentity\": [{\"billinfogroup\": \"基本信息\","
                + " \"sourceentry\": \"n_extinfo_fields\", \"targetentity\": \"hrpi_empjobrel\", \"subentryentity\": ["
                + "{\"sourcefield\": \"入职日期\", \"sourcefieldtag\": \"ba_e_entrydate\", \"targetfieldnew\": 81, \"writepersoninfo\": true},"
                + " {\"sourcefield\": \"员工姓名\", \"sourcefieldtag\": \"ba_em_name\", \"targetfieldnew\": 81, \"writepersoninfo\": true}]}]}"));

        // The second argument prints all messages when the assertion fails.
        assertTrue(messages(result).get(0).contains("字段“入职日期、员工姓名”"), messages(result).toString());
    }

    @Test
    void fileMappingChecksSkipTheEntitiesOfTheDevParam() throws Exception {
        seedScenario("filemapping.json");
        // Listing hrpi_empjobrel in filemap_skip_wrapwrite_entities turns off two checks for that
        // entity: the one that forbids writing it together with the person info group, and the one
        // that forbids writing it together with the bill and the prospective onboarding person.
        seed("{\"hpfs_devconfig\": [{\"businesskey\": \"filemap_skip_wrapwrite_entities\", \"businessvalue\": \"hrpi_empjobrel\"}]}");

        OperationResult result = run("hpfs_filemapmanager", "save", scenarioRows("filemapping.json", 0));

        assertFalse(String.join("", messages(result)).contains("不可同时与人员信息组"));
        assertFalse(String.join("", messages(result)).contains("不能同时与单据和拟入职人员"));
    }
}
