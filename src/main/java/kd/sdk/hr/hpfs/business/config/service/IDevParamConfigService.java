/*
 * Reads development parameters, the hpfs_devconfig rows (businesskey, businessvalue). Values are
 * kept in the "hpfs:DevelopParamConfig" region of the application cache under their businesskey,
 * which the parameter save and delete operations evict.
 */
package kd.sdk.hr.hpfs.business.config.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * 配置中心-开发配置参数服务
 */
public interface IDevParamConfigService {
    IDevParamConfigService INSTANCE = new IDevParamConfigService() {
    };

    static IDevParamConfigService getInstance() {
        return INSTANCE;
    }

    /**
     * The value of the parameter, or null when no row has the key. Only found values are cached.
     */
    default String queryBusinessValueByBusinessKey(String businessKey) {
        IHRAppCache cache = HRAppCache.get("hpfs:DevelopParamConfig");
        String value = cache.get(businessKey, String.class);
        if (value == null) {
            DynamicObject config = QueryServiceHelper.queryOne("hpfs_devconfig", "businessvalue",
                    new QFilter[]{new QFilter("businesskey", "=", businessKey)});
            value = config == null ? null : config.getString("businessvalue");
            if (value != null) {
                cache.put(businessKey, value);
            }
        }
        return value;
    }
}
