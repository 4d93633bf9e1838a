/*
 * Marks bills as successful once they take effect. onPreparePropertys loads every field of the
 * bill entity, plus errmsg_tag. beginOperationTransaction keeps only the bills whose person-change
 * status list lacks the SUCCESS code. It takes distributed locks on those bills through
 * ChgDLockUtils. It then passes just the bills it actually locked, with SUCCESS_PER_CHG_STATUS, to
 * PerChgStatusUtils.tryUpdatePerChgStatusSuccess. The locks are released in a finally block, so
 * the order is always lock, update, unlock.
 */
package kd.hr.hpfs.opplugin.op.ext;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgDLockUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * 生效时用
 */
public class HpfsChgHrBillExtAfterEffectOp extends HRDataBaseOp {


    private static final Log LOG = LogFactory.getLog(HpfsChgHrBillExtAfterEffectOp.class);

    /**
     * This is the status set handed to tryUpdatePerChgStatusSuccess. It is wrapped as unmodifiable
     * because one static instance is shared by every call.
     */
    private static final Set<String> SUCCESS_PER_CHG_STATUS = Collections.unmodifiableSet(Sets.newHashSet(
            PerChgStatusEnum.SMALLEST_SUCCESS.getCode(),
            PerChgStatusEnum.SYNC_ATTMENT_S.getCode()));

    /**
     * 重写onPreparePropertys方法，增加字段
     *
     * @param evt eventArgs
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        Map<String, IDataEntityProperty> allFields = this.billEntityType.getAllFields();
        // Every field key of the bill entity is added so that the status utilities can read any
        // property they need from the loaded entities.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
        fieldKeys.add("errmsg_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        int length = dataEntities.length;
        // An empty batch returns before any logging or locking.
        if (length == 0) {
            return;
        }
        List<Long> ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        LOG.info("HpfsChgHrBillExtAfterEffectOp beginOperationTransaction start ids:{}", ids);
        List<DynamicObject> unSuccessBills = new ArrayList<>(length);
        // The return inside the lambda skips only the current bill. Bills already carrying SUCCESS
        // never reach the lock step.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            if (perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                return;
            }
            unSuccessBills.add(dataEntity);
        });

        // 只处理未成功的工单
        if (CollectionUtils.isEmpty(unSuccessBills)) {
            LOG.warn("unSuccessBills is empty dataEntities.length:{}", length);
            return;
        }

        // 锁工单
        Map<Long, DLock> dLockMap = ChgDLockUtils.lock(unSuccessBills);
        // An empty lock map means no bill could be locked. Nothing is updated, and nothing needs
        // unlocking.
        if (dLockMap.isEmpty()) {
            LOG.warn("dLockMap is empty unSuccessBills.size:{}", unSuccessBills.size());
            return;
        }
        Set<Long> lockIds = dLockMap.keySet();
        LOG.info("lockIds:{}", lockIds);

        try {
            // Only bills whose ids received a lock are updated. Unlocked bills from unSuccessBills
            // are left unchanged by this run.
            List<DynamicObject> lockedBills = ChgDLockUtils.getLockedBills(unSuccessBills, lockIds);
            PerChgStatusUtils.tryUpdatePerChgStatusSuccess(lockedBills, SUCCESS_PER_CHG_STATUS);
        } finally {
            // Unlocking sits in finally so the locks are freed even when the status update throws.
            ChgDLockUtils.unlock(dLockMap);
        }

        LOG.info("HpfsChgHrBillExtAfterEffectOp beginOperationTransaction end ids:{}", ids);
    }
}
