/*
 * Save operation for change categories. It requests actiontype, number and name so they are
 * loaded, and adds ChgCategorySaveValidator, which can then read those fields from each row.
 */
package kd.hr.hpfs.opplugin.op.basedata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.opplugin.validators.ChgCategorySaveValidator;

/**
 * 变动大类保存操作插件
 */
public final class ChgCategorySaveOp extends HRDataBaseOp {
	
	private static final Log LOG = LogFactory.getLog(ChgCategorySaveOp.class);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		super.onPreparePropertys(args);
		args.getFieldKeys().add("actiontype");
		args.getFieldKeys().add("number");
		args.getFieldKeys().add("name");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		// The validator is appended to the list from getValidators, after any validators the
		// parent registered.
		args.getValidators().add(new ChgCategorySaveValidator());
	}
	
	
}
