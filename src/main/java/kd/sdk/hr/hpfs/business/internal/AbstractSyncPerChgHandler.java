/*
 * Synchronises one component of personnel change bills after they take effect. sync runs the
 * component's own work on the bills, then stores them; a handler that sets the success status
 * also marks each bill without a failure with its status and SUCCESS.
 */
package kd.sdk.hr.hpfs.business.internal;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * 人员异动单同步处理器
 */
public abstract class AbstractSyncPerChgHandler {

    public void sync(List<DynamicObject> dataEntities, Object... objects) {
        if (dataEntities.isEmpty()) {
            return;
        }
        customBizSync(dataEntities, objects);
        new HRBaseServiceHelper(dataEntities.get(0).getDataEntityType().getName()).save(dataEntities.toArray(new DynamicObject[0]));
        if (isSetSuccessStatus()) {
            PerChgStatusUtils.tryUpdatePerChgStatusSuccess(dataEntities, Collections.singleton(getPerChgStatusEnum().getCode()));
        }
    }

    public abstract PerChgStatusEnum getPerChgStatusEnum();

    public abstract boolean isSetSuccessStatus();

    public abstract void customBizSync(List<DynamicObject> dataEntities, Object... objects);
}
