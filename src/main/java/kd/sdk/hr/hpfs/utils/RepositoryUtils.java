/*
 * Queries the rows of any entity.
 */
package kd.sdk.hr.hpfs.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hpfs.business.infrastructure.client.hrpi.CommonRepository;

/**
 * 仓储工具
 */
public final class RepositoryUtils {
    /**
     * The private constructor keeps this holder of one static query helper from being created.
     */
    private RepositoryUtils() {
    }

    /**
     * Passes the entity number, the field list and the filters straight to CommonRepository.query
     * and returns its rows unchanged.
     */
    public static DynamicObject[] queryDynamicObjects(String entityNumber, String selectFields, QFilter[] filters) {
        return CommonRepository.query(entityNumber, selectFields, filters);
    }
}
