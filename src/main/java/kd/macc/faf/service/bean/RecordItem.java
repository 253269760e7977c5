/*
 * One organization and period pair listed in PeriodCtrlResult.closeItems, together with its open
 * flag.
 */
package kd.macc.faf.service.bean;

/**
 * 期间管理检测结果项: 组织、期间及其打开状态
 */
public class RecordItem {

	private Long orgId;
	private Long periodId;
	/**
	 * This is a primitive, so an item that is never set reads as false.
	 */
	private boolean openStatus;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public boolean isOpenStatus() {
		return openStatus;
	}

	public void setOpenStatus(boolean openStatus) {
		this.openStatus = openStatus;
	}
}
