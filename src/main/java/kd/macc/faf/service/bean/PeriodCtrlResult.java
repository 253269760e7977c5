/*
 * Carries a period check's outcome: the success flag, model id, error text, and the closed
 * organization and period items. It travels as JSON, and the tests read it back with
 * SerializationUtils.fromJsonString.
 */
package kd.macc.faf.service.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 期间管理检测结果, 以json字符串形式返回给调用方
 */
public class PeriodCtrlResult {

	/**
	 * Starts true: a check only ever sets it false.
	 */
	private boolean success = true;
	private long analysisModelId;
	private String errorMsg;
	private List<RecordItem> closeItems = new ArrayList<RecordItem>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public long getAnalysisModelId() {
		return analysisModelId;
	}

	public void setAnalysisModelId(long analysisModelId) {
		this.analysisModelId = analysisModelId;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public List<RecordItem> getCloseItems() {
		return closeItems;
	}

	public void setCloseItems(List<RecordItem> closeItems) {
		// A null argument is replaced with an empty list, so callers can iterate the items without
		// a null check.
		this.closeItems = closeItems == null ? new ArrayList<RecordItem>() : closeItems;
	}
}
