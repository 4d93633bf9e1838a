/*
 * Stand-in for the services of other HR products that this module calls through HRMServiceHelper:
 * hdm's IRegBillService, IPartBillService and ITransferService, and hlcm's IHLCMService. Those
 * products are not part of this build; each call is logged and recorded in CALLS, and answers
 * success.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OtherProductServices {
    private static final Log LOG = LogFactory.getLog(OtherProductServices.class);

    /**
     * "<method> <params>" of every call, in order.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public Map<String, Object> executePersonQuitEffect(Map<String, Object> params) {
        return record("executePersonQuitEffect", params);
    }

    public Map<String, Object> quitNotice(Map<String, Object> params) {
        return record("quitNotice", params);
    }

    public Map<String, Object> dealPersonQuit(Map<String, Object> params) {
        return record("dealPersonQuit", params);
    }

    public Map<String, Object> quitInvalidContract(Map<String, Object> params) {
        return record("quitInvalidContract", params);
    }

    public Map<String, Object> abandonSignProcess(Map<String, Object> params) {
        return record("abandonSignProcess", params);
    }

    private Map<String, Object> record(String method, Map<String, Object> params) {
        LOG.info("stand-in service call {} {}", method, params);
        CALLS.add(method + " " + params);
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }
}
