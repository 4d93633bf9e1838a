/*
 * HR organisation lookups: the HR business unit (hrbu) of admin orgs, found by the orgs' boid.
 */
package kd.sdk.hr.hpfs.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR服务工具
 */
public final class HRServiceUtil {
    private HRServiceUtil() {
    }

    /**
     * Maps each admin org boid to the HR business unit of its admin org; orgs without one
     * are left out.
     */
    public static Map<Long, DynamicObject> getHrBu(List<Long> adminOrgBoIds) {
        Map<Long, DynamicObject> hrBuMap = new HashMap<>(adminOrgBoIds.size());
        DynamicObject[] adminOrgs = new HRBaseServiceHelper("haos_adminorghr").query("boid,hrbu",
                new QFilter[]{new QFilter("boid", "in", adminOrgBoIds)});
        for (DynamicObject adminOrg : adminOrgs) {
            if (adminOrg.getDynamicObject("hrbu") != null) {
                hrBuMap.put(adminOrg.getLong("boid"), adminOrg.getDynamicObject("hrbu"));
            }
        }
        return hrBuMap;
    }
}
