/*
 * Stand-in for the HR base platform: how an entity's rows lie on the time line (whether rows may
 * leave gaps, and whether they may overlap).
 */
package kd.hr.hbp.common.constants.timeline;

public enum TimelineModelTypeEnum {
    INTERRUPTION_NOOVERLAP("1"), INTERRUPTION_OVERLAP("2"), NOINTERRUPTION_NOOVERLAP("3");

    private final String type;

    TimelineModelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
