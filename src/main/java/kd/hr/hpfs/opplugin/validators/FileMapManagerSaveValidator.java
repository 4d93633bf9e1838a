/*
 * Checks a file-mapping configuration before save by running five independent checks over each
 * data entity. The data has two mapping tables: "entryentity" rows with their "subentryentity"
 * field rows, and "entryentity_c" rows with their "subentryentity_c" field rows. Each check groups
 * field or entry rows by a key, such as target entity id plus target field id, or source field
 * tag. Any group with more than one member is reported through addFatalErrorMessage, or through
 * addWarningMessage for the cross-group overwrite case. Source-field display names come from
 * FileMapManagerService.buildFieldDisplayNameMap and are cached per entity number within one check
 * and one data entity; when no display name is found, the stored source field text is used
 * instead.
 */
package kd.hr.hpfs.opplugin.validators;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.application.service.fileMap.FileMapManagerService;
import kd.hr.hpfs.business.application.service.fileMap.IFileMapManagerService;
import kd.sdk.hr.hpfs.common.constants.FileMapManagerConstants;
import kd.sdk.hr.hspm.business.internal.file.InfoGroupSupport;

/**
 * 文件映射管理 校验规则
 */
public class FileMapManagerSaveValidator extends AbstractValidator implements FileMapManagerConstants {
    private static final Log LOG = LogFactory.getLog(FileMapManagerSaveValidator.class);

    /**
     * The five checks run in a fixed order. None of them returns early or reads the others'
     * results, so one save can collect errors and warnings from all of them for the same entity.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null array would make every check's loop throw, so return here. An empty array just
        // has nothing to check.
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return;
        }
        // 1.分组映射，单据信息分组设置多个同一人员信息组
        validExtGroup(dataEntities);
        // 2.同一字段被映射到多个人员字段
        validLoadPersonField(dataEntities);
        // 3.多个字段回写到同一人员字段
        validWritePersonField(dataEntities);
        // 4.单据、拟入职人员信息组回写到同一人员字段
        validWritePersonFieldHcf(dataEntities);
        // 5.人员信息组不能同时与单据和拟入职人员建立回写映射关系
        wrapWritePersonInfoValid(dataEntities);
    }

    /**
     * 人员信息组不能同时与单据和拟入职人员建立回写映射关系
     * @param dataEntities
     */
    private void wrapWritePersonInfoValid(ExtendedDataEntity[] dataEntities) {
        // Target entities whose numbers the service lists here are exempt from this check. So are
        // those that InfoGroupSupport reports as single-row templates. Only the remaining groups
        // are compared across the two tables.
        Set<String> skipEntities = IFileMapManagerService.getInstance().getSkipWrapWritePersonInfoValidEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            DynamicObjectCollection hcfEntryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity_c");
            List<DynamicObject> wrapEntryEntityDys = entryEntityDys.stream().filter(data -> !InfoGroupSupport.isSingleRowTpl(data.getString("targetentity.number")) && !skipEntities.contains(data.getString("targetentity.number"))).collect(Collectors.toList());
            List<DynamicObject> wrapHcfEntryEntityDys = hcfEntryEntityDys.stream().filter(data -> !InfoGroupSupport.isSingleRowTpl(data.getString("targetentity_c.number")) && !skipEntities.contains(data.getString("targetentity_c.number"))).collect(Collectors.toList());
            // A set, so a target group name counts once per table, however many entries on that
            // table map to it.
            Set<String> infoGroups = new HashSet<>(10);
            for (DynamicObject wrapEntryEntityDy : wrapEntryEntityDys) {
                DynamicObjectCollection subEntryEntityDys = wrapEntryEntityDy.getDynamicObjectCollection("subentryentity");
                // An entry counts only if at least one of its field rows has a target field and
                // has write-back enabled. Rows that only load data are ignored.
                List<DynamicObject> writePersonInfos = subEntryEntityDys.stream().filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew")) && data.getBoolean("writepersoninfo")).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(writePersonInfos)) {
                    continue;
                }
                // The comparison across tables is by the target entity's name, not its id.
                infoGroups.add(wrapEntryEntityDy.getString("targetentity.name"));
            }
            Set<String> hcfInfoGroups = new HashSet<>(10);
            for (DynamicObject wrapEntryEntityDy : wrapHcfEntryEntityDys) {
                DynamicObjectCollection subEntryEntityDys = wrapEntryEntityDy.getDynamicObjectCollection("subentryentity_c");
                List<DynamicObject> writePersonInfos = subEntryEntityDys.stream().filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew_c")) && data.getBoolean("writepersoninfo_c")).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(writePersonInfos)) {
                    continue;
                }
                hcfInfoGroups.add(wrapEntryEntityDy.getString("targetentity_c.name"));
            }
            // Each table was deduplicated into a set, so a name that appears twice in the combined
            // list must come from both tables. Example: bill side {A, B} and entryentity_c side
            // {B} give [A, B, B]. Grouping then leaves B with two entries, so B is reported once.
            // Empty names are dropped before grouping.
            List<String> allInfoGroups = Lists.newArrayListWithCapacity(10);
            allInfoGroups.addAll(infoGroups);
            allInfoGroups.addAll(hcfInfoGroups);
            List<String> results = allInfoGroups.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.groupingBy(data -> data)).entrySet().stream().filter(row -> row.getValue().size() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
            for (String result : results) {
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("人员信息组“%s”不能同时与单据和拟入职人员建立映射关系，请修改后再试。",
                        "FileMapManagerSaveValidator_7", "hr-hpfs-opplugin"), result);
                // One fatal error per conflicting group name, attached to the whole data entity.
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 拟入职人员信息组之间、单据与拟入职人员信息组之间不能回写到同一人员字段
     * @param dataEntities
     */
    private void validWritePersonFieldHcf(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            DynamicObjectCollection hcfEntryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity_c");
            // Keys in both maps take the form "targetEntityId:targetFieldId". A bill write-back
            // and an entryentity_c write-back therefore collide only when they write to the same
            // field of the same target entity.
            Map<String, List<DynamicObject>> allTargetFieldNewAndDy = Maps.newHashMapWithExpectedSize(16);
            Map<String, List<DynamicObject>> hcfAllTargetFieldNewAndDy = Maps.newHashMapWithExpectedSize(16);
            Map<String, Map<String, String>> displayNameCache = new HashMap<>(8);
            // Bill side: write-back rows are grouped by key. putAll replaces an existing key, so
            // when two bill entries share a key only the later entry's list remains here. Clashes
            // among bill rows themselves are handled by validWritePersonField.
            entryEntityDys.stream().filter(entryEntityDy -> Objects.nonNull(entryEntityDy.getDynamicObject("targetentity")))
                    .forEach(entryEntityDy -> {
                        String targetEntityId = entryEntityDy.getString("targetentity.id");
                        DynamicObjectCollection subEntryEntityDys = entryEntityDy.getDynamicObjectCollection("subentryentity");
                        Map<String, List<DynamicObject>> entryFieldMap = subEntryEntityDys.stream()
                                .filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew")) && data.getBoolean("writepersoninfo"))
                                .collect(Collectors.groupingBy(data -> String.join(":", targetEntityId, data.getString("targetfieldnew.id"))));
                        allTargetFieldNewAndDy.putAll(entryFieldMap);
                    });
            // Holds the first entryentity_c field row seen for each key. Every later row with the
            // same key is reported against that first row.
            Map<String, List<DynamicObject>> entryFieldcMap = new HashMap<>(16);
            hcfEntryEntityDys.stream().filter(entryEntityDy -> Objects.nonNull(entryEntityDy.getDynamicObject("targetentity_c")))
                    .forEach(entryEntityDy -> {
                        String targetEntityId = entryEntityDy.getString("targetentity_c.id");
                        DynamicObjectCollection subEntryEntityDys = entryEntityDy.getDynamicObjectCollection("subentryentity_c");
                        subEntryEntityDys.stream().filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew_c")) && data.getBoolean("writepersoninfo_c")).forEach(data -> {
                            String key = String.join(":", targetEntityId, data.getString("targetfieldnew_c.id"));
                            // A repeated key produces a fatal error pairing the current row with
                            // each stored row. Only the first row is ever stored, so three rows on
                            // one key give two errors, each naming the first row.
                            if (entryFieldcMap.containsKey(key)) {
                                List<DynamicObject> hcfEntryFields = entryFieldcMap.get(key);
                                for (DynamicObject hcfEntryField : hcfEntryFields) {
                                    // The parents are the entryentity_c entry rows. They carry the
                                    // source and target entity names and numbers used in the
                                    // message.
                                    DynamicObject hcfEntryFieldParent = (DynamicObject) data.getParent();
                                    DynamicObject existHcfEntryFieldParent = (DynamicObject) hcfEntryField.getParent();
                                    // Each row's display name is looked up under its own parent's
                                    // sourceentity_c number, because the two rows may come from
                                    // different source entities. If the lookup gives nothing or an
                                    // empty string, the stored sourcefield_c text is used.
                                    String hcfSourceFieldC = displayNameCache.computeIfAbsent(hcfEntryFieldParent.getString("sourceentity_c.number"), FileMapManagerService::buildFieldDisplayNameMap).get(data.getString("sourcefieldtag_c"));
                                    if (HRStringUtils.isEmpty(hcfSourceFieldC)) {
                                        hcfSourceFieldC = data.getString("sourcefield_c");
                                    }
                                    String existSourceFieldC = displayNameCache.computeIfAbsent(existHcfEntryFieldParent.getString("sourceentity_c.number"), FileMapManagerService::buildFieldDisplayNameMap).get(hcfEntryField.getString("sourcefieldtag_c"));
                                    if (HRStringUtils.isEmpty(existSourceFieldC)) {
                                        existSourceFieldC = hcfEntryField.getString("sourcefield_c");
                                    }
                                    String msg = ResManager.loadKDString("拟入职人员信息组“%1$s”的字段“%2$s”和拟入职人员信息组“%3$s”的字段“%4$s”同时回写到人员信息组“%5$s”的字段“%6$s”，无法重复配置，请调整。",
                                            "FileMapManagerSaveValidator_8", "hr-hpfs-opplugin",
                                            hcfEntryFieldParent.getString("sourceentity_c.name"),
                                            hcfSourceFieldC,
                                            existHcfEntryFieldParent.getString("sourceentity_c.name"),
                                            existSourceFieldC,
                                            existHcfEntryFieldParent.getString("targetentity_c.name"),
                                            hcfEntryField.getString("targetfieldnew_c.name"));
                                    addFatalErrorMessage(dataEntity, msg);
                                }
                            } else {
                                entryFieldcMap.put(key, Lists.newArrayList(data));
                                // Copies the key into the map that is compared against bill rows
                                // below. Copying the whole map again each time changes nothing for
                                // keys already present.
                                hcfAllTargetFieldNewAndDy.putAll(entryFieldcMap);
                            }
                        });
                    });

            // Cross-table check: any key present on both sides gives one fatal error. It is built
            // from the first row of each side's list, whatever the number of rows behind the key.
            allTargetFieldNewAndDy.forEach((targetEntityIdAndPersonFieldId, billInfoSubEntryDys) -> {
                if (hcfAllTargetFieldNewAndDy.containsKey(targetEntityIdAndPersonFieldId)) {
                    DynamicObject billInfoSubEntryDy = billInfoSubEntryDys.get(0);
                    DynamicObject billInfoSubEntryDyParent = (DynamicObject) billInfoSubEntryDy.getParent();
                    DynamicObject hcfInfoSubEntryDy = hcfAllTargetFieldNewAndDy.get(targetEntityIdAndPersonFieldId).get(0);
                    DynamicObject hcfInfoSubEntryDyParent = (DynamicObject) hcfInfoSubEntryDy.getParent();
                    // Bill rows take display names from the personnel business bill's number.
                    // entryentity_c rows use their parent entry's sourceentity_c number instead.
                    String billSourceField = displayNameCache
                            .computeIfAbsent(getBillEntityNumber(dataEntity.getDataEntity()), FileMapManagerService::buildFieldDisplayNameMap)
                            .get(billInfoSubEntryDy.getString("sourcefieldtag"));
                    if (HRStringUtils.isEmpty(billSourceField)) {
                        billSourceField = billInfoSubEntryDy.getString("sourcefield");
                    }
                    String hcfSourceFieldC = displayNameCache.computeIfAbsent(hcfInfoSubEntryDyParent.getString("sourceentity_c.number"), FileMapManagerService::buildFieldDisplayNameMap).get(hcfInfoSubEntryDy.getString("sourcefieldtag_c"));
                    if (HRStringUtils.isEmpty(hcfSourceFieldC)) {
                        hcfSourceFieldC = hcfInfoSubEntryDy.getString("sourcefield_c");
                    }
                    String msg = ResManager.loadKDString("单据信息组“%1$s”的字段“%2$s”和拟入职人员信息组“%3$s”的字段“%4$s”同时回写到人员信息组“%5$s”的字段“%6$s”，无法重复配置，请调整。",
                            "FileMapManagerSaveValidator_6", "hr-hpfs-opplugin",
                            billInfoSubEntryDyParent.getString("billinfogroup"),
                            billSourceField,
                            hcfInfoSubEntryDyParent.getString("sourceentity_c.name"),
                            hcfSourceFieldC,
                            billInfoSubEntryDyParent.getString("targetentity.name"),
                            billInfoSubEntryDy.getString("targetfieldnew.name"));
                    addFatalErrorMessage(dataEntity, msg);
                }
            });
        }
    }

    /**
     * 多个字段回写到同一人员字段：同一信息组内报错，不同信息组之间提示覆盖写入
     * @param dataEntities
     */
    private void validWritePersonField(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObjectCollection entryEntityDys = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            Map<String, List<DynamicObject>> allFieldMap = new HashMap<>();
            Map<String, Map<String, String>> displayNameCache = new HashMap<>(8);

            for (DynamicObject entryEntityDy : entryEntityDys) {
                // Entries with no target entity or an empty sourceentry take no part in this
                // check.
                if (entryEntityDy.getDynamicObject("targetentity") == null || StringUtils.isEmpty(entryEntityDy.getString("sourceentry"))) {
                    continue;
                }
                String targetEntityId = entryEntityDy.getString("targetentity.id");
                DynamicObjectCollection subentryentities = entryEntityDy.getDynamicObjectCollection("subentryentity");
                // Within one entry, write-back rows are grouped by target field id alone, because
                // the target entity is fixed for the entry.
                Map<Long, List<DynamicObject>> subFieldMap = subentryentities.stream().filter(subentryDy -> subentryDy.getBoolean("writepersoninfo") && Objects.nonNull(subentryDy.getDynamicObject("targetfieldnew"))).collect(Collectors.groupingBy(subentryDy -> subentryDy.getLong("targetfieldnew.id")));
                String entityNumber = getBillEntityNumber(extendedDataEntity.getDataEntity());
                // All bill rows share one display-name map, keyed by the personnel business bill's
                // number.
                Map<String, String> displayNameMap = displayNameCache.computeIfAbsent(entityNumber, FileMapManagerService::buildFieldDisplayNameMap);
                subFieldMap.forEach((personFieldId, list) -> {
                    // Two or more rows of one entry writing to one target field is fatal. All
                    // clashing source field names are listed in the message, joined with "、".
                    if (list.size() >= 2) {
                        this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("信息组“%1$s”中字段“%2$s”映射到同一人员信息组“%3$s”的字段“%4$s“，请修改。",
                                "FileMapManagerSaveValidator_3", "hr-hpfs-opplugin",
                                entryEntityDy.getString("billinfogroup"),
                                list.stream().map(subEntry -> {
                                    String fieldTag = subEntry.getString("sourcefieldtag");
                                    String displayName = displayNameMap.get(fieldTag);
                                    return HRStringUtils.isNotEmpty(displayName) ? displayName : subEntry.getString("sourcefield");
                                }).collect(Collectors.joining("、")),
                                entryEntityDy.getString("targetentity.name"),
                                list.get(0).getString("targetfieldnew.name")));
                    }
                    // Every group, duplicated or not, is also merged into allFieldMap under
                    // "targetEntityId:fieldId". This lets the pass below find clashes between
                    // different entries.
                    String key = targetEntityId.concat(":").concat(String.valueOf(personFieldId));
                    List<DynamicObject> keySubEntries = allFieldMap.getOrDefault(key, new ArrayList<>());
                    keySubEntries.addAll(list);
                    allFieldMap.put(key, keySubEntries);
                });
            }

            allFieldMap.forEach((personFieldId, subEntryList) -> {
                if (subEntryList.size() >= 2) {
                    // Rows are regrouped by parent entry id. A warning is raised only when the
                    // rows span at least two entries, because clashes within one entry were
                    // already reported as fatal above. Example: entry 1 has rows a and b, and
                    // entry 2 has row c, all on one key. This gives one fatal error for entry 1,
                    // plus one warning naming a (entry 1's first row) and c.
                    Map<Long, List<DynamicObject>> subEntriesByEntryId = subEntryList.stream().collect(Collectors.groupingBy(subEntryDy -> ((DynamicObject) subEntryDy.getParent()).getLong("id")));
                    if (subEntriesByEntryId.size() >= 2) {
                        StringBuilder msg = new StringBuilder();
                        subEntriesByEntryId.forEach((entryId, subEntryGroupList) -> {
                            DynamicObject parentEntryDy = (DynamicObject) subEntryGroupList.get(0).getParent();
                            DynamicObject firstSubEntry = subEntryGroupList.get(0);
                            String fieldTag = firstSubEntry.getString("sourcefieldtag");
                            Map<String, String> cachedDisplayNameMap = displayNameCache.computeIfAbsent(getBillEntityNumber(extendedDataEntity.getDataEntity()), FileMapManagerService::buildFieldDisplayNameMap);
                            String displayName = cachedDisplayNameMap.get(fieldTag);
                            String sourceField = HRStringUtils.isNotEmpty(displayName) ? displayName : firstSubEntry.getString("sourcefield");
                            msg.append(ResManager.loadKDString("信息组“%1$s”的字段“%2$s”", "FileMapManagerSaveValidator_4",
                                            "hr-hpfs-opplugin",
                                            parentEntryDy.getString("billinfogroup"),
                                            sourceField))
                                    .append("、");
                        });
                        // Drops the trailing "、". The builder is never empty here, because at
                        // least two entries were appended.
                        String errorMsg = msg.substring(0, msg.length() - 1);
                        // Only a warning: the message states that the later value overwrites the
                        // earlier one in data assembly order, so the save is not blocked.
                        addWarningMessage(extendedDataEntity,
                                ResManager.loadKDString("%1$s均映射到信息组“%2$s”的字段“%3$s”，系统将根据数据组装顺序进行覆盖写入。",
                                        "FileMapManagerSaveValidator_5",
                                        "hr-hpfs-opplugin",
                                        errorMsg,
                                        ((DynamicObject) subEntryList.get(0).getParent()).getString("targetentity.name"),
                                        subEntryList.get(0).getString("targetfieldnew.name")));
                    }
                }
            });
        }
    }

    /**
     * 同一字段被映射到多个人员字段
     * @param dataEntities
     */
    private void validLoadPersonField(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            // Only entries whose sourceentry is "n_extinfo_fields" and that have a target entity
            // take part.
            List<DynamicObject> nExtInfoFieldsDys = entryEntityDys.stream().filter(data -> "n_extinfo_fields".equals(data.getString("sourceentry")))
                    .filter(data -> Objects.nonNull(data.getDynamicObject("targetentity")))
                    .collect(Collectors.toList());
            Map<String, List<DynamicObject>> allSourceFieldTagAndDy = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject nExtInfoFieldsDy : nExtInfoFieldsDys) {
                DynamicObjectCollection subEntryEntityDys = nExtInfoFieldsDy.getDynamicObjectCollection("subentryentity");
                // Within each entry, keeps the first load-enabled row for each source field tag. A
                // tag therefore counts at most once per entry, and a list size above one means the
                // tag loads in several entries.
                Map<String, DynamicObject> sourceFieldTagAndDy = subEntryEntityDys.stream().filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew")) && data.getBoolean("loadpersoninfo"))
                        .collect(Collectors.toMap(data -> data.getString("sourcefieldtag"), data -> data, (o1, o2) -> o1));
                for (Map.Entry<String, DynamicObject> sourceFieldTagEntry : sourceFieldTagAndDy.entrySet()) {
                    List<DynamicObject> keySubEntries = allSourceFieldTagAndDy.getOrDefault(sourceFieldTagEntry.getKey(), new ArrayList<>());
                    keySubEntries.add(sourceFieldTagEntry.getValue());
                    allSourceFieldTagAndDy.put(sourceFieldTagEntry.getKey(), keySubEntries);
                }
            }
            // Maps each target entity name to all of that entry's source field tags, regardless of
            // the load flag. On duplicate names the first entry's list is kept. The map is used
            // only to pick a group name for the message.
            Map<String, List<String>> targetEntityAndPersonField = nExtInfoFieldsDys.stream().collect(Collectors.toMap((data) -> data.getString("targetentity.name"), (data) -> {
                DynamicObjectCollection subEntryEntityDys = data.getDynamicObjectCollection("subentryentity");
                return subEntryEntityDys.stream().map(row -> row.getString("sourcefieldtag")).collect(Collectors.toList());
            }, (o1, o2) -> o1));
            Map<String, Map<String, String>> displayNameCache = new HashMap<>(8);
            for (Map.Entry<String, List<DynamicObject>> entry : allSourceFieldTagAndDy.entrySet()) {
                if (entry.getValue().size() > 1) {
                    String targetEntityName = "";
                    // Takes the first matching name in HashMap iteration order, which is
                    // unspecified. The name stays empty if no entry lists the tag.
                    for (Map.Entry<String, List<String>> targetEntityEntry : targetEntityAndPersonField.entrySet()) {
                        if (targetEntityEntry.getValue().contains(entry.getKey())) {
                            targetEntityName = targetEntityEntry.getKey();
                            break;
                        }
                    }
                    DynamicObject firstSubEntry = entry.getValue().get(0);
                    DynamicObject parentEntryDy = (DynamicObject) firstSubEntry.getParent();
                    String fieldTag = firstSubEntry.getString("sourcefieldtag");
                    Map<String, String> displayNameMap = displayNameCache.computeIfAbsent(getBillEntityNumber(dataEntity.getDataEntity()), FileMapManagerService::buildFieldDisplayNameMap);
                    String displayName = displayNameMap.get(fieldTag);
                    String sourceField = HRStringUtils.isNotEmpty(displayName) ? displayName : firstSubEntry.getString("sourcefield");
                    // The source field is shown as its display name (or the stored text) followed
                    // by the raw tag in parentheses.
                    String msg = String.format(Locale.ROOT,
                            ResManager.loadKDString("单据字段“%1$s”不能同时加载两个人员信息字段，该字段已在人员信息组“%2$s”中启用了“加载人员信息”，请调整后再试。",
                                    "FileMapManagerSaveValidator_2",
                                    "hr-hpfs-opplugin"),
                            sourceField + "(" + entry.getKey() + ")", targetEntityName);
                    this.addFatalErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    /**
     * Returns null when the main entity has no personnelbusinessbill. Callers then pass null both
     * as the HashMap cache key, which HashMap accepts, and as the argument to
     * buildFieldDisplayNameMap.
     */
    private String getBillEntityNumber(DynamicObject mainEntity) {
        DynamicObject personnelBill = mainEntity.getDynamicObject("personnelbusinessbill");
        return personnelBill != null ? personnelBill.getString("number") : null;
    }

    /**
     * 分组映射，单据信息分组设置多个同一人员信息组校验
     *
     * @param dataEntities
     */
    private void validExtGroup(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            // Groups "n_extinfo_fields" entries that have a target entity by target entity id. Two
            // or more entries pointing at the same target entity is fatal.
            Map<String, List<DynamicObject>> targetEntityAndDysMap = entryEntityDys.stream().filter(data -> "n_extinfo_fields".equals(data.getString("sourceentry")))
                    .filter(data -> Objects.nonNull(data.getDynamicObject("targetentity")))
                    .collect(Collectors.groupingBy(data -> data.getString("targetentity.id")));
            for (Map.Entry<String, List<DynamicObject>> entry : targetEntityAndDysMap.entrySet()) {
                if (entry.getValue().size() > 1) {
                    // One error per duplicated target entity. It names only the first entry's bill
                    // info group and target entity name.
                    String billInfoGroup = entry.getValue().get(0).getString("billinfogroup");
                    String targetEntityName = entry.getValue().get(0).getString("targetentity.name");
                    String msg = String.format(Locale.ROOT,
                            ResManager.loadKDString("单据信息分组“%1$s”，人员信息组“%2$s”不能相同，请调整后再试。",
                                    "FileMapManagerSaveValidator_1",
                                    "hr-hpfs-opplugin"),
                            billInfoGroup, targetEntityName);
                    this.addFatalErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
