/*
 * Helpers of the personnel change bill. Future effect: the development parameter
 * perchg_future_effect_orgs lists, comma-separated, the ids of the orgs whose future-dated bills
 * may take effect at once.
 */
package kd.sdk.hr.hpfs.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.business.config.service.IDevParamConfigService;

/**
 * 人员异动单工具
 */
public final class PerChgNewBillUtils {
    private PerChgNewBillUtils() {
    }

    /**
     * Maps the org id of every bill to whether that org lets future-dated bills take effect now.
     */
    public static Map<Long, Boolean> getFutureEffectConfigMap(DynamicObject[] bills) {
        Set<String> orgIds = splitParam(IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("perchg_future_effect_orgs"));
        Map<Long, Boolean> configMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            long orgId = bill.getLong("org.id");
            configMap.put(orgId, orgIds.contains(String.valueOf(orgId)));
        }
        return configMap;
    }

    public static boolean perChgStatusEquals(List<String> statusList, String code) {
        return statusList != null && statusList.contains(code);
    }

    /**
     * The comma-separated items of a development parameter value; none when it is unset.
     */
    public static Set<String> splitParam(String value) {
        return HRStringUtils.isEmpty(value) ? new HashSet<>()
                : Arrays.stream(value.split(",")).map(String::trim).filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
    }
}
