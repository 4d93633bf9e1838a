/*
 * Keeps the development parameter cache in step with saved rows by evicting each row's businesskey
 * entry both before and after the save transaction. Later reads must then load the value again.
 */
package kd.hr.hpfs.opplugin.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 配置中心-开发配置参数保存
 */
public final class DevParamConfigSaveOp extends HRDataBaseOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 清除缓存
        IHRAppCache ihrAppCache = HRAppCache.get("hpfs:DevelopParamConfig");
        for (DynamicObject dynamicObject : args.getDataEntities()) {
            ihrAppCache.remove(dynamicObject.getString("businesskey"));
        }
    }

    /**
     * This second eviction drops any entry that was reloaded from the old data between the first
     * eviction and the end of the transaction.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        IHRAppCache ihrAppCache = HRAppCache.get("hpfs:DevelopParamConfig");
        for (DynamicObject dynamicObject : args.getDataEntities()) {
            ihrAppCache.remove(dynamicObject.getString("businesskey"));
        }
    }
}
