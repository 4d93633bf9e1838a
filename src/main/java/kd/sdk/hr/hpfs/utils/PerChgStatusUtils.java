/*
 * Reads and writes the synchronisation status of personnel change bills. A bill keeps its status
 * codes comma-separated in perchgstatus and its messages in errmsg_tag. Setting a status replaces
 * the code of its group (see PerChgStatusEnum); a status set as not ok also adds its name to the
 * messages.
 */
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;

/**
 * 人员异动单同步状态工具
 */
public final class PerChgStatusUtils {
    private static final String PER_CHG_STATUS = "perchgstatus";
    private static final String ERR_MSG = "errmsg_tag";

    private PerChgStatusUtils() {
    }

    public static List<String> getStatus(DynamicObject bill) {
        String status = bill.getString(PER_CHG_STATUS);
        return HRStringUtils.isEmpty(status) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(status.split(",")));
    }

    /**
     * A missing bill (one its operation left out) is left alone.
     */
    public static void setStatusAndMsgByEnum(DynamicObject bill, PerChgStatusEnum status, boolean success) {
        if (bill == null) {
            return;
        }
        List<String> codes = getStatus(bill);
        codes.removeIf(code -> PerChgStatusEnum.of(code) == null || status.getGroup().equals(PerChgStatusEnum.of(code).getGroup()));
        codes.add(status.getCode());
        bill.set(PER_CHG_STATUS, String.join(",", codes));
        if (!success) {
            String message = bill.getString(ERR_MSG);
            bill.set(ERR_MSG, HRStringUtils.isEmpty(message) ? status.getName() : message + ";" + status.getName());
        }
    }

    /**
     * Each bill that has taken effect (SMALLEST_SUCCESS) and holds no failure status gets the given
     * statuses and SUCCESS, and is stored. A bill not yet in effect stays as it is, so that it can
     * still take effect later.
     */
    public static void tryUpdatePerChgStatusSuccess(List<DynamicObject> bills, Set<String> codes) {
        for (DynamicObject bill : bills) {
            List<String> statusList = getStatus(bill);
            if (!statusList.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())
                    || statusList.stream().map(PerChgStatusEnum::of).anyMatch(status -> status != null && status.isFailure())) {
                continue;
            }
            codes.forEach(code -> setStatusAndMsgByEnum(bill, PerChgStatusEnum.of(code), true));
            setStatusAndMsgByEnum(bill, PerChgStatusEnum.SUCCESS, true);
            new HRBaseServiceHelper(bill.getDataEntityType().getName()).saveOne(bill);
        }
    }
}
