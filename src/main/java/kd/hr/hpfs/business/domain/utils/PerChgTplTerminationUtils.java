/*
 * Calls the services of other HR products after a termination takes effect: the personnel
 * business bills of hdm and the labour contracts of hlcm, through the HR micro-service helper.
 */
package kd.hr.hpfs.business.domain.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 离职异动工具
 */
public final class PerChgTplTerminationUtils {
    private static final Log LOG = LogFactory.getLog(PerChgTplTerminationUtils.class);

    private PerChgTplTerminationUtils() {
    }

    /**
     * The bill, its person and the day the person leaves, for the hdm services.
     */
    public static Map<String, Object> buildBillParams(DynamicObject bill) {
        Map<String, Object> params = buildContractParams(bill);
        params.put("billId", bill.getLong("id"));
        params.put("billEntity", bill.getDataEntityType().getName());
        params.put("assignmentId", bill.getLong("bb_a_tid.id"));
        params.put("effectDate", bill.getDate("b_effectivedate"));
        return params;
    }

    /**
     * The person whose contracts and signing end, and the bill asking it.
     */
    public static Map<String, Object> buildContractParams(DynamicObject bill) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("employeeId", bill.getLong("bb_em_tid.id"));
        params.put("billNo", bill.getString("billno"));
        return params;
    }

    /**
     * Whether the service answered success; false when it failed or threw.
     */
    public static boolean callBizService(String appId, String serviceName, String methodName, Map<String, Object> params) {
        try {
            Object result = HRMServiceHelper.invokeBizService("hr", appId, serviceName, methodName, params);
            return result instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) result).get("success"));
        } catch (RuntimeException e) {
            LOG.error("call {}.{}.{} failed: {}", appId, serviceName, methodName, e.getMessage());
            return false;
        }
    }
}
