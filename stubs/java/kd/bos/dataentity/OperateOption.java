/*
 * Stand-in for the business platform: the named string variables that a caller hands to an
 * operation (ignorewarn, onlyvalidate, force, skipSetStatus, ...).
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public final class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
