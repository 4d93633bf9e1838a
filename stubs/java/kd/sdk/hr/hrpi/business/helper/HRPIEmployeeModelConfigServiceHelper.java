/*
 * Stand-in for the person-information product (hrpi): the employee model of each entity, the
 * "employeeModel" of its entity file (an EmployeeModelConfigTypeEnum name).
 */
package kd.sdk.hr.hrpi.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum;

public final class HRPIEmployeeModelConfigServiceHelper {
    private HRPIEmployeeModelConfigServiceHelper() {
    }

    /**
     * One map with entityNumber and employeeModel (its code) per named entity that has a model.
     */
    public static List<Map<String, Object>> queryConfigByEntityNumberList(List<String> entityNumbers) {
        List<Map<String, Object>> configs = new ArrayList<>();
        for (String entityNumber : entityNumbers) {
            MainEntityType type = MainEntityType.find(entityNumber);
            String model = type == null ? null : type.getAttribute("employeeModel");
            if (model != null) {
                Map<String, Object> config = new HashMap<>();
                config.put("entityNumber", entityNumber);
                config.put("employeeModel", EmployeeModelConfigTypeEnum.valueOf(model).getCode());
                configs.add(config);
            }
        }
        return configs;
    }
}
