/*
 * Stand-in for the HR base platform: the base of the HR operation plugins, adding nothing to the
 * platform's plugin base.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
