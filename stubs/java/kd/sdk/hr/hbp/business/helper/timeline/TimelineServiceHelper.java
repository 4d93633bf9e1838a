/*
 * Stand-in for the HR base platform's time-line service: an entity's time-line type is the
 * "timelineType" of its entity file (a TimelineModelTypeEnum name).
 */
package kd.sdk.hr.hbp.business.helper.timeline;

import kd.bos.entity.MainEntityType;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;

public final class TimelineServiceHelper {
    private TimelineServiceHelper() {
    }

    /**
     * The entity's time-line configuration, or null when it has no time-line type.
     */
    public static TimelineEntityConf queryTimelineEntityConf(String entityNumber) {
        MainEntityType type = MainEntityType.find(entityNumber);
        String timelineType = type == null ? null : type.getAttribute("timelineType");
        return timelineType == null ? null : new TimelineEntityConf(TimelineModelTypeEnum.valueOf(timelineType));
    }
}
