/*
 * Services of the file field mapping (hpfs_filemapmanager). The target entities that the
 * write-back checks leave out are listed, comma-separated, in the development parameter
 * filemap_skip_wrapwrite_entities.
 */
package kd.hr.hpfs.business.application.service.fileMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.sdk.hr.hpfs.business.config.service.IDevParamConfigService;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;

/**
 * 文件映射管理服务
 */
public class FileMapManagerService implements IFileMapManagerService {

    /**
     * Maps each field key of the entity, entry fields included, to its display name (null where
     * the field has none); a null entity number gives an empty map.
     */
    public static Map<String, String> buildFieldDisplayNameMap(String entityNumber) {
        Map<String, String> displayNames = new HashMap<>(16);
        if (entityNumber != null) {
            EntityMetadataCache.getDataEntityType(entityNumber).getAllFields()
                    .forEach((key, field) -> displayNames.put(key,
                            field.getDisplayName() == null ? null : field.getDisplayName().getLocaleValue()));
        }
        return displayNames;
    }

    @Override
    public Set<String> getSkipWrapWritePersonInfoValidEntities() {
        return PerChgNewBillUtils.splitParam(
                IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("filemap_skip_wrapwrite_entities"));
    }
}
