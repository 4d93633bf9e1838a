/*
 * Stand-in for the HR base platform: the base of the HR validators, adding nothing to the
 * platform's validator base.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractHRBizRuleBaseValidator extends AbstractValidator {
}
