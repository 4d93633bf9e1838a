/*
 * Services of the file field mapping (hpfs_filemapmanager).
 */
package kd.hr.hpfs.business.application.service.fileMap;

import java.util.Set;

/**
 * 文件映射管理服务
 */
public interface IFileMapManagerService {
    static IFileMapManagerService getInstance() {
        return new FileMapManagerService();
    }

    /**
     * The target entity numbers that the write-back checks of a mapping leave out.
     */
    Set<String> getSkipWrapWritePersonInfoValidEntities();
}
