/*
 * Evicts development parameter configuration entries from the shared application cache after a
 * delete transaction has finished, using each deleted row's businesskey as the cache key.
 */
package kd.hr.hpfs.opplugin.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 配置中心-开发配置参数删除
 */
public final class DevParamConfigDeleteOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The operation loads only the fields listed here, so businesskey must be requested for
        // the eviction loop to read it.
        args.getFieldKeys().add("businesskey");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        IHRAppCache ihrAppCache = HRAppCache.get("hpfs:DevelopParamConfig");
        for (DynamicObject dynamicObject : args.getDataEntities()) {
            ihrAppCache.remove(dynamicObject.getString("businesskey"));
        }
    }
}
