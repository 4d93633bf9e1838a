/*
 * Stand-in for the HR base platform: the time-line configuration of one entity.
 */
package kd.hr.hbp.business.service.timeline.dao;

import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;

public class TimelineEntityConf {
    private final TimelineModelTypeEnum modelTypeEnum;

    public TimelineEntityConf(TimelineModelTypeEnum modelTypeEnum) {
        this.modelTypeEnum = modelTypeEnum;
    }

    public TimelineModelTypeEnum getModelTypeEnum() {
        return modelTypeEnum;
    }
}
