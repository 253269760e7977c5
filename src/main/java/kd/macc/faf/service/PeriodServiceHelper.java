/*
 * Keeps period-lock control records (entity pa_accperiodlock), one per analysis model,
 * organization and period, and each record stores whether its period is open. Opening and closing
 * flip the isopen flag only after a date-order check against the other records of the same model
 * and organization. A successful close also adds the records missing between the earliest recorded
 * start date and the closed period, saves them closed and asks FAFFetchDataScheduleServiceHelper
 * to compute data for them. If that computation reports an error, the new records are deleted
 * again. Check methods compare requested period ids with the highest closed period id per
 * organization and report through PeriodCtrlResult JSON. Creation methods check period ids against
 * the period form (pa_analysisperiod or bd_period), skip duplicates and existing records, and
 * build new ones with buildNewRecord.
 */
package kd.macc.faf.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.service.bean.PeriodCtrlResult;
import kd.macc.faf.service.bean.RecordItem;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**    
 * 期间管理服务        
*/
public class PeriodServiceHelper {
	
	private static final Log log = LogFactory.getLog(PeriodServiceHelper.class);
	
	
	/**
	 * Entity that every control-record query, save and delete in this class targets.
	 */
	private final static String FORMID_PERIOD_CTRL = "pa_accperiodlock";
	/**
	 * Period forms that a record's periodtype field can name; the choice decides which filters
	 * apply and which begin-date field is read.
	 */
	public final static String FORMID_ANALYSIS_PERIOD = "pa_analysisperiod";
	public final static String FORMID_BD_PERIOD = "bd_period";
	
	private final static String KEY_ANALYSIS_MODEL = "analysismodel";
	private final static String KEY_ANALYSIS_SYSTEM = "analysissystem";
	private final static String KEY_PERIOD_TYPE = "periodtype";
	private final static String KEY_ORG = "choseorg";
	private final static String KEY_PERIOD = "period";
	private final static String KEY_MODIFY_TIME = "modifytime";
	private final static String KEY_MODIFIER = "modifier";
	private final static String KEY_CREATE_TIME = "createtime";
	private final static String KEY_CREATOR = "creator";
	private final static String KEY_IS_OPEN = "isopen";
	private final static String KEY_START_DATE = "startdate";
	private final static String KEY_END_DATE = "enddate";
	
	/**
	 * Property paths that read the primary key of a reference field on a loaded record, such as
	 * the organization's id from choseorg.
	 */
	private final static String ANALYSIS_MODEL_ID = KEY_ANALYSIS_MODEL + "_id";
	private final static String ANALYSIS_SYSTEM_ID = KEY_ANALYSIS_SYSTEM + "_id";
	private final static String ORG_ID = KEY_ORG + "_id";
	private final static String PERIOD_ID = KEY_PERIOD + "_id";

	/**
	 * 打开期间管理记录
	 * 更新记录状态为打开
	 * 	
	 */
	public static Boolean openPeriod(long pkId) {
		
		// The cached copy is only read for org, model and end date; the record is loaded again in
		// full at the write below.
		DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, FORMID_PERIOD_CTRL);
		if (curObj != null) {
			long orgId = curObj.getLong(ORG_ID);
			long analysisModelId = curObj.getLong(ANALYSIS_MODEL_ID);
			Date endDate = curObj.getDate(KEY_END_DATE);
			// 成立条件: 不存在已关闭且起始日期在本期间结束日期之后的记录
			boolean isCanOpenPeriod = canOpenPeriod(analysisModelId, orgId, endDate);
			if (isCanOpenPeriod == true) {
				DynamicObject fullObj = BusinessDataServiceHelper.loadSingle(pkId, FORMID_PERIOD_CTRL);
				fullObj.set(KEY_IS_OPEN, true);
				fullObj.set(KEY_MODIFIER, RequestContext.get().getCurrUserId());
				fullObj.set(KEY_MODIFY_TIME, new Date());
				SaveServiceHelper.save(new DynamicObject[] { fullObj });
				return true;
			}
		}
		// False covers both a missing record and a failed order check, so callers cannot tell the
		// two apart.
		return false;
	}
	
	/**
	 * 关闭期间管理记录
	 * 更新记录状态为关闭
	 * 调用计算服务，更新缺少的期间管理记录，补数据
	 */
	public static Boolean closePeriod(long pkId) {
		// The ServiceResult only carries the boolean answer, and false stays the answer unless
		// every step below runs.
		ServiceResult<Boolean>  result = new ServiceResult<Boolean>(ResultCodeEnum.SUCCESS);
		result.setData(false);
		DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, FORMID_PERIOD_CTRL);
		if (curObj != null) {
			long orgId = curObj.getLong(ORG_ID);
			long analysisModelId = curObj.getLong(ANALYSIS_MODEL_ID);
			long analysisSystemId = curObj.getLong(ANALYSIS_SYSTEM_ID);
			String periodFormId = curObj.getString(KEY_PERIOD_TYPE);
			Date startDate = curObj.getDate(KEY_START_DATE);
			// 成立条件: 不存在已开启且小于当前期间的
			boolean isCanClosePeriod = canClosePeriod(analysisModelId, orgId, startDate);
			if (isCanClosePeriod) {
				DynamicObject fullObj = BusinessDataServiceHelper.loadSingle(pkId, FORMID_PERIOD_CTRL);
				fullObj.set(KEY_IS_OPEN, "0");
				fullObj.set(KEY_MODIFIER, RequestContext.get().getCurrUserId());
				fullObj.set(KEY_MODIFY_TIME, new Date());
				SaveServiceHelper.save(new DynamicObject[] { fullObj });
				// Runs after the save, so the record just closed is already among the records
				// fixPeriod reads.
				fixPeriod(analysisSystemId, analysisModelId, orgId, periodFormId, startDate);
				result.setData(true);
			}
		}
		return result.getData();
	}
	
	
	/**
	 * 检查特定期间和组织是否未关闭, 未关闭返回true
	 * 
	 */
	public static Boolean checkSingle(long analysisModelId, long orgId, long periodId) {

		ServiceResult<Boolean> result = new ServiceResult<Boolean>(ResultCodeEnum.SUCCESS);

		// queryMaxClosedPeriodId yields -1L when the org has no closed record, so any positive
		// period id then counts as open.
		long max = (long) queryMaxClosedPeriodId(analysisModelId, orgId);
		// Period ids are compared as if they were ordered in time: with max closed 105, period 103
		// reports false (closed) and period 106 reports true.
		if (max >= periodId) {
			result.setData(false);
		}

		else {
			result.setData(true);
		}
		return result.getData();
	}
	
	/**
	 * 检测结果success为true, 表示对应期间均未关闭
	 * 检测结果success为false, 表示存在已关闭的期间或参数为空
	 * @param analysisModelId
	 * @param orgIds
	 * @param periodIds
	 * @param isCheckAfter
	 * @return PeriodCtrlResult对象的json字符串
	 */
	public static Object batchCheckPeriod(long analysisModelId, List<Long> orgIds, List<Long> periodIds,
			boolean isCheckAfter) {

		log.info("MACC.FAF: 开始期间状态检测. Method: batchCheckPeriod");

		// 对象转为json的结果
		PeriodCtrlResult pr = new PeriodCtrlResult();
		pr.setSuccess(true);
		pr.setAnalysisModelId(analysisModelId);
		// 组织或期间为空时, 返回失败结果
		if (ObjectUtils.isEmpty(orgIds)) {
			log.info("ACC.FAF: Method: batchCheckPeriod, Args: orgIds is empty");
			pr.setSuccess(false);
			pr.setErrorMsg("orgIds is empty");
			return SerializationUtils.toJsonString(pr);
		}
		
		if (ObjectUtils.isEmpty(periodIds)) {
			log.info("ACC.FAF: Method: batchCheckPeriod, Args: periodIds is empty");
			pr.setSuccess(false);
			pr.setErrorMsg("periodIds is empty");
			return SerializationUtils.toJsonString(pr);
		}

		// 计算传入期间范围
		Long maxPeriodId = Collections.max(periodIds);
		Long minPeriodId = Collections.min(periodIds);
		// 前向检测
		for (Long orgId : orgIds) {
			// 获取特定组织下最大的已关闭期间
			long maxClosedPeriodId = (long) queryMaxClosedPeriodId(analysisModelId, orgId);
			// 最大已关闭期间不小于传入的最小期间, 检测不通过
			if (maxClosedPeriodId >= minPeriodId) {
				pr.setSuccess(false);
				for (Long periodId : periodIds) {
					if (periodId >= minPeriodId && periodId <= Math.min(maxPeriodId, maxClosedPeriodId)) {
						RecordItem resultItem = new RecordItem();
						resultItem.setOrgId(orgId);
						resultItem.setPeriodId(periodId);
						resultItem.setOpenStatus(false);
						pr.getCloseItems().add(resultItem);
					}
				}
			}
		}
		// With no org failing, the JSON has success true and no close items.
		String result = SerializationUtils.toJsonString(pr);
		log.info("MACC.FAF: batchCheckPeriod，检测结果为：" + result);
		return result;
	}
	
	/**
	 * 检查是否均为开启状态(未创建记录也认为是开启状态)
	 * @param analysisModelId
	 * @param orgIds
	 * @param periodIds
	 * @param isCheckAfter
	 * @return
	 */
	public static Boolean checkPeriodOrgList(long analysisModelId, List<Long> orgIds, List<Long> periodIds,
			boolean isCheckAfter) {

		log.info("MACC.FAF: 开始期间状态检测. Method: checkPeriodOrgList");
		// An empty org list is not checked here; batchCheckPeriod then returns failure JSON, which
		// reads back as false.
		if (ObjectUtils.isEmpty(periodIds)) {
			log.info("ACC.FAF: Method: checkPeriodOrgList, Args: periodIds is empty");
			return false;
		}
		// The result goes through its JSON form only to read the success flag back.
		Object obj = batchCheckPeriod(analysisModelId, orgIds, periodIds, isCheckAfter);
		if (obj != null) {
			PeriodCtrlResult pr = SerializationUtils.fromJsonString(obj.toString(), PeriodCtrlResult.class);
			return pr.isSuccess();
		}
		log.error("MACC.FAF:checkPeriodOrgList返回空值");
		return false;
	}
	
	
	/**
	 * 逐个检测组织和期间的组合, 存在已关闭的期间时检测结果success为false, 并记录关闭的组合
	 * @param analysisModelId
	 * @param listMap 列表<组织,期间>, 每个子项取第1条
	 * @param isCheckAfter
	 * @return PeriodCtrlResult对象的json字符串
	 */
	public static Object batchCheckPeriodByPair(long analysisModelId, List<Map<Long, Long>> listMap,
			boolean isCheckAfter) {

		log.info("MACC.FAF: 开始期间状态检测. Method: batchCheckPeriodByPair");

		// Empty input returns null here rather than a failure JSON, which checkPeriodOrgTuple
		// passes on as null.
		if (ObjectUtils.isEmpty(listMap)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: listMap is empty");
			return null;
		}
		Objects.requireNonNull(listMap);
		ServiceResult<Object> result = new ServiceResult<Object>(ResultCodeEnum.SUCCESS);
		 // 对象转为json的结果
		PeriodCtrlResult pr = new PeriodCtrlResult();
		pr.setAnalysisModelId(analysisModelId);
		
		for (Map<Long, Long> mp : listMap) {
			// Only the first entry of each map is used; an empty map makes get() throw
			// NoSuchElementException.
			Map.Entry<Long, Long> pair = mp.entrySet().stream().findFirst().get();
			// One database query per pair, using the same max-closed-id rule as checkSingle.
			boolean check = checkSingle(analysisModelId, pair.getKey(), pair.getValue());
			if (check == false) {
				pr.setSuccess(false);
				RecordItem resultItem = new RecordItem();
				resultItem.setOrgId(pair.getKey());
				resultItem.setPeriodId(pair.getValue());
				resultItem.setOpenStatus(false);
				pr.getCloseItems().add(resultItem);
			}
		}
		result.setData(SerializationUtils.toJsonString(pr));
		log.info("MACC.FAF: batchCheckPeriodByPair，检测结果为：" + result.getData());
		return result.getData();
	}
	
	/**
	 * 创建期间记录
	 * @param analysisSystemId
	 * @param analysisModelId
	 * @param orgId
	 * @param periodId
	 * @param periodFormId 期间表单标识 bd_period or pa_analysisperiod
	 * @return 包含期间管理记录id
	 */
	public static Object createCtrlRecord(long analysisSystemId, long analysisModelId, long orgId, long periodId, String periodFormId) {
		
		log.info("MACC.FAF: 创建期间管理记录. Method: createCtrlRecord");
		if (ObjectUtils.isEmpty(periodFormId)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periodFormId is empty");
			return null;
		}
		ServiceResult<Object> result = new ServiceResult<Object>(ResultCodeEnum.SUCCESS);
		
		// Looks up an existing record by model, org and period only; the period form is not part
		// of the match.
		QFilter[] qFilters =
             {        		
            		 new QFilter(KEY_ANALYSIS_MODEL, QCP.equals, analysisModelId),  
            		 new QFilter(KEY_ORG, QCP.equals , orgId),
            		 new QFilter(KEY_PERIOD, QCP.equals , periodId)
             };
		
		DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(FORMID_PERIOD_CTRL, qFilters);
		// 如果不存在期间控制记录,保存
		if (curObj == null) {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType(FORMID_PERIOD_CTRL);
			// A new record starts with status "1", the same value the list-based batch methods use
			// by default.
			DynamicObject dynaObj = buildNewRecord(analysisSystemId, analysisModelId, orgId, periodId, periodFormId, "1");
			if (dynaObj != null) {
				// save returns the primary keys in array order, so the first key belongs to the
				// single new record.
				Object[] pk = SaveServiceHelper.save((IDataEntityType)dt, new DynamicObject[] {dynaObj});
				result.setData(pk[0]);
			}
			
		} else {
			result.setData(curObj.getPkValue());
		}	
		// Returns the existing record's key, the new key, or null when buildNewRecord cannot find
		// the period.
		return result.getData();
	}
	
	/**
	 * 创建期间记录
	 * @param analysisSystemId
	 * @param analysisModelId
	 * @param listPair
	 * @param periodFormId 期间表单标识 bd_period or pa_analysisperiod
	 * @return
	 */
	public static Object[] batchCreateCtrlRecord(long analysisSystemId, long analysisModelId, List<Map<Long, Long>> listPair, String periodFormId) {

		// Defaults the status to "1", matching createCtrlRecord.
		return batchCreateCtrlRecord(analysisSystemId, analysisModelId, listPair, periodFormId, "1");
	}
	
	/**
	 * 批量创建期间记录，检查重复性和期间id有效性
	 * @param analysisSystemId
	 * @param analysisModelId
	 * @param listPair
	 * @param periodFormId
	 * @param status 是否打开
	 * @return
	 */
	public static Object[] batchCreateCtrlRecord(long analysisSystemId, long analysisModelId, List<Map<Long, Long>> listPair, String periodFormId, String status) {

		log.info("MACC.FAF: 批量创建期间管理记录. Method: batchCreateCtrlRecord");
		if (ObjectUtils.isEmpty(listPair)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: listPair is empty");
			return null;
		}
		if (ObjectUtils.isEmpty(status)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: status is empty");
			return null;
		}
		if (ObjectUtils.isEmpty(periodFormId)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periodFormId is empty");
			return null;
		}
		ServiceResult<Object[]> result = new ServiceResult<Object[]>(ResultCodeEnum.SUCCESS);
		// key=orgId_periodId字符串的列表,检验是否已检验过重复
		List<String> keyValue = new ArrayList<String>(listPair.size());
		ArrayList<Object> ids = new ArrayList<Object>(100);
		
		List<DynamicObject> objs = new ArrayList<DynamicObject>(100);
		
		for (Map<Long, Long> mp : listPair) {
			Map.Entry<Long, Long> pair = mp.entrySet().stream().findFirst().get();
			Long orgId = pair.getKey();
			Long periodId = pair.getValue();
			// 去重检验
			if (keyValue.contains(orgId+"_" + periodId)) {
				continue;
			}
			else {
				keyValue.add(orgId+"_"+periodId);
			}
			// 期间id有效性校验
			if (validateSinglePeriod(analysisModelId, periodId, periodFormId) == false) {
				log.info("期间管理: 期间ID不符合-"+ periodFormId +"-"+ periodId);
				continue;
			}
			
			// Unlike createCtrlRecord, the match here also requires the same period form.
			QFilter[] qFilters =
		             {        		     
		            	 new QFilter(KEY_ORG, QCP.equals , orgId),
		            	 new QFilter(KEY_PERIOD, QCP.equals , periodId),
		            	 new QFilter(KEY_PERIOD_TYPE, QCP.equals, periodFormId),
		            	 new QFilter(KEY_ANALYSIS_MODEL, QCP.equals, analysisModelId)
		             };
		
			DynamicObject existRecord = BusinessDataServiceHelper.loadSingleFromCache(FORMID_PERIOD_CTRL, qFilters);
			// 如果不存在期间控制记录,保存
			if (existRecord == null) {
				DynamicObject newObject = buildNewRecord(analysisSystemId, analysisModelId, orgId, periodId, periodFormId, status);
				if (newObject != null) {
					objs.add(newObject);
				}	
			} else {
				// Keys of existing records are returned as well, so the result holds existing keys
				// first and then the newly saved ones.
				ids.add(existRecord.getPkValue());
			}
		}
		// Nothing is saved when every pair already exists or was rejected.
		if (!objs.isEmpty()) {
			DynamicObject[] arr = objs.toArray(new DynamicObject[0]);
			Object[] newIDs = SaveServiceHelper.save(arr);
			ids.addAll(Arrays.asList(newIDs));
		}	
		Object[] dataArr = ids.toArray(new Object[0]);
		result.setData(dataArr);
		return result.getData();
	}
	
	/**
	 * 检查组织和期间的组合是否为关闭状态
	 * @param analysisModelId
	 * @param listMap
	 * @param isCheckAfter
	 * @return 返回为空则代表出现异常
	 */
	public static PeriodCtrlResult checkPeriodOrgTuple(long analysisModelId, List<Map<Long, Long>> listMap,
			boolean isCheckAfter) {
		log.info("MACC.FAF: 检测期间管理记录是否为关闭状态. Method: checkPeriodOrgTuple");
		// Returns null on empty input; otherwise it returns the result parsed from
		// batchCheckPeriodByPair.
		if (ObjectUtils.isEmpty(listMap)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: listMap is empty");
			return null;
		}
		Object obj = batchCheckPeriodByPair( analysisModelId, listMap, isCheckAfter);
		PeriodCtrlResult data = null;
		if (obj != null) {
			data = SerializationUtils.fromJsonString(obj.toString(), PeriodCtrlResult.class);
		}
		return data;
	}
	
	/**
	 * 批量创建期间管理记录, 更新不存在的期间管理记录
	 * @param analysisSystemId
	 * @param analysisModelId
	 * @param orgIds
	 * @param periodIds
	 * @param periodFormId
	 * @return
	 */
	public static Object[] batchCreateCtrlRecord(long analysisSystemId, long analysisModelId, List<Long> orgIds, List<Long> periodIds, String periodFormId) {

		log.info("MACC.FAF: 批量创建期间管理记录. Method: batchCreateCtrlRecord");
		if (ObjectUtils.isEmpty(orgIds)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: org is empty");
			return null;
		}
		if (ObjectUtils.isEmpty(periodIds)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periods is empty");
			return null;
		}
		if (ObjectUtils.isEmpty(periodFormId)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periodFormId is empty");
			return null;
		}
		ServiceResult<Object[]> result = new ServiceResult<Object[]>(ResultCodeEnum.SUCCESS);
		// 根据模型的周期类型,筛选期间
		List<Object>  filterPeriodIds = getNormalPeriod(analysisModelId, periodIds, periodFormId);
		if (filterPeriodIds.isEmpty()) {
			log.info("期间管理服务: 所有期间都不符合。");
			return null;
		}
		// key=orgId_periodId字符串的列表,检验是否已检验过重复
		List<String> keyValue = new ArrayList<String>(orgIds.size());
		// 查询已存在的期间记录
		QFilter[] qFilters =
				{        		     
						new QFilter(KEY_ORG, QCP.in , orgIds),
						new QFilter(KEY_PERIOD, QCP.in , filterPeriodIds),
						new QFilter(KEY_PERIOD_TYPE, QCP.equals, periodFormId),
						new QFilter(KEY_ANALYSIS_MODEL, QCP.equals, analysisModelId)
				};
		
		// Only org and period are needed for the presence test below, so only those fields are
		// loaded.
		String selectProperties = "id, choseorg, period";	
		DynamicObject[] existRecords = BusinessDataServiceHelper.load(FORMID_PERIOD_CTRL, selectProperties, qFilters);
				
		List<DynamicObject> objs = new ArrayList<DynamicObject>();
		
		// Builds the cross product: 2 orgs and 3 kept periods give 6 candidate pairs, each checked
		// once.
		for (Long orgId : orgIds) {
			for (Object periodId : filterPeriodIds) {
				// 去重检验
				if (keyValue.contains(orgId+"_" + periodId)) {
					continue;
				}
				else {
					keyValue.add(orgId+"_"+periodId);
				}
				
				// Existing records were fetched in one query above, so the presence test runs in
				// memory rather than one query per pair.
				boolean present = Arrays.stream(existRecords).anyMatch(o->orgId.equals(o.getLong("choseorg_id")) && periodId.equals(o.getLong("period_id")));
				// 如果不存在期间控制记录,保存
				if (!present) {				
					DynamicObject newObject = buildNewRecord(analysisSystemId, analysisModelId, orgId, periodId, periodFormId, "1");
					if (newObject != null) {
						objs.add(newObject);
					}
				}
			}
		}
		DynamicObject[] arr = objs.toArray(new DynamicObject[0]);
		// Only the keys of newly saved records come back; pairs that already existed are not
		// included, unlike the map-based overload.
		Object[] ids = SaveServiceHelper.save(arr);
		result.setData(ids);
		log.info("MACC.FAF: 完成批量创建期间管理记录. Method: batchCreateCtrlRecord， size-" + ids.length);
		return result.getData();
	}
	
	/**
	 * 过滤出符合条件的期间id
	 * @param modelId
	 * @param periodIds
	 * @param periodFormId
	 * @return
	 */
	private static List<Object> getNormalPeriod(Object modelId, List<Long> periodIds, String periodFormId) {
		
		log.info("MACC.FAF: 过滤期间内非自然月的期间. Method: getNormalPeriod");
		
		// For analysis periods only leaf periods pass; for bd_period only periods whose periodtype
		// matches the model's period type pass.
		QFilter filter = null;
		QFilter[] qFilters = new QFilter[2];
		if (FORMID_ANALYSIS_PERIOD.equals(periodFormId)) {
			// 分析期间表
			filter = new QFilter("isleaf", QCP.equals, true);
			
		} else if (FORMID_BD_PERIOD.equals(periodFormId)) {
			// 自定义期间表
			String modelProperties = "id, periodtype"; 
			DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel", modelProperties);
			DynamicObject periodTypeObj = curObj.getDynamicObject("periodtype");
			// If the model has no period type, qFilters[0] stays null and only the id filter is
			// built.
			if (periodTypeObj != null) {
				filter = new QFilter("periodtype", QCP.equals, periodTypeObj.getPkValue());
			}
			 
		} else {
			// Any other form id yields an empty list, which callers treat as "no valid period".
			return new ArrayList<Object>();
		}
		qFilters[0] = filter;
		qFilters[1] = new QFilter("id", QCP.in, periodIds);
		// Returns the primary keys of the requested periods that match the filter.
		return QueryServiceHelper.queryPrimaryKeys(periodFormId, qFilters, "", -1);
	}
	
	/**
	 * 验证单个期间是否符合要求：末级且非调整期
	 * @param modelId
	 * @param periodId
	 * @param periodFormId
	 * @return
	 */
	private static boolean validateSinglePeriod(Object modelId, Object periodId, String periodFormId) {
		
		log.info("MACC.FAF: 校验期间是否符合要求. Method: validateSinglePeriod");
		
		QFilter filter = null;
		QFilter[] qFilters = new QFilter[2];
		// Same form split as getNormalPeriod, but adjustment periods are also rejected and only a
		// single id is tested, with exists.
		if (FORMID_ANALYSIS_PERIOD.equals(periodFormId)) {
			// 分析期间表
			filter = new QFilter("isleaf", QCP.equals, true);
			filter.and("isadjust", QCP.equals, false);
			
		} else if (FORMID_BD_PERIOD.equals(periodFormId)) {
			// 自定义期间表
			String modelProperties = "id, periodtype"; 
			DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel", modelProperties);
			DynamicObject periodTypeObj = curObj.getDynamicObject("periodtype");
			if (periodTypeObj != null) {
				filter = new QFilter("periodtype", QCP.equals, periodTypeObj.getPkValue());
				filter.and("isadjustperiod", QCP.equals, false);
			}
			 
		} else {
			// An unknown form id makes every period invalid.
			return false;
		}
		qFilters[0] = filter;
		qFilters[1] = new QFilter("id", QCP.equals, periodId);
		return QueryServiceHelper.exists(periodFormId, qFilters);
	}
	
	/**
	 * 检查是否可以开启
	 * @param analysisModelId
	 * @param orgId
	 * @param endDate
	 * @return
	 */
	private static boolean canOpenPeriod(long analysisModelId, long orgId, Date endDate) {
		
		ORM orm = ORM.create();

		// Counts closed records of the same model and org that start after the given end date; any
		// such record blocks opening.
		QFilter[] qFilters = {
				new QFilter(KEY_ANALYSIS_MODEL, QCP.equals, analysisModelId),
				new QFilter(KEY_IS_OPEN, QCP.equals, false),
				new QFilter(KEY_ORG, QCP.equals, orgId),
				null,
				new QFilter(KEY_START_DATE, QCP.large_than, endDate)
				};

		// The first argument is the query's tag name built from the class name.
		int count = orm.count(PeriodServiceHelper.class.getName() + ".canOpenPeriod", FORMID_PERIOD_CTRL, qFilters);
		if (count > 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 检查是否可以关闭
	 * @param analysisModelId
	 * @param orgId
	 * @param startDate
	 * @return
	 */
	private static boolean canClosePeriod(long analysisModelId, long orgId, Date startDate) {
		
		ORM orm = ORM.create();

		// Counts open records of the same model and org that end before the given start date; any
		// such record blocks closing.
		QFilter[] qFilters = {
				new QFilter(KEY_ANALYSIS_MODEL, QCP.equals, analysisModelId),
				new QFilter(KEY_IS_OPEN, QCP.equals, true),
				new QFilter(KEY_ORG, QCP.equals, orgId),
				new QFilter(KEY_END_DATE, QCP.less_than, startDate)
				};

		int count = orm.count(PeriodServiceHelper.class.getName() + ".canClosePeriod", FORMID_PERIOD_CTRL, qFilters);
		if (count > 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 关闭期间时, 检查缺失的期间管理记录,并补缺失的部分 ,
	 * 仅新增, 不删除和修改已有记录
	 */
	private static void fixPeriod(long analysisSystemId, long analysisModelId, long orgId, String periodFormId, Date currentStartDate) {
    	
    	log.info("MACC.FAF: 补齐期间. Method: fixPeriod");
    	// These filters select the org's records for this model and period form, and their
    	// earliest start date becomes the lower bound for filling gaps.
    	QFilter[] fixFilters =
		    {	
		    		new QFilter(KEY_ANALYSIS_MODEL, QCP.equals , analysisModelId),
		    		new QFilter(KEY_ORG, QCP.equals, orgId),
		    		new QFilter(KEY_PERIOD_TYPE, QCP.equals, periodFormId)
		    };
    	
    	Date startDate = null;
    	
    	DataSet ds = QueryServiceHelper.queryDataSet(PeriodServiceHelper.class.getName() + ".fixPeriod",
				FORMID_PERIOD_CTRL, KEY_START_DATE, fixFilters, "");
    	
    	try {
    		 // groupBy with no key fields collapses all rows into one, so the loop reads a single
    		 // minimum start date.
    		 GroupbyDataSet gpds = ds.groupBy().min(KEY_START_DATE);
    		 DataSet finish = gpds.finish();
    		 while(finish.hasNext()) {
    			 Row next = finish.next();
    			 startDate = next.getDate(KEY_START_DATE);
    		 }
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
    	
    	// 检测是否需要补数据
    	if (startDate == null) {
    		log.error("MACC.FAF: 补充缺失期间锁定控制记录时, 起始日期为空");
    		return;
    	} else {
    		// Example: earliest record starts January 1 and the closed period starts April 1, so
    		// filling proceeds; if the earliest record is the closed period itself, the dates are
    		// equal and nothing is filled.
    		if (startDate.compareTo(currentStartDate) >= 0) {
    			log.info("MACC.FAF: 不需要补数据");
    			return;
    		}
    	}
    	
		// 设置期间表查询条件
		QFilter[] qFilters = {
				new QFilter("enddate", QCP.large_than, startDate),
				new QFilter("enddate", QCP.less_than, currentStartDate),
				null};
    	QFilter otherFilter = null;
		String modelProperties = "";
		// 确定是分析期间表(pa_analysisperiod)还是自定义期间表单(bd_period)
		if (FORMID_ANALYSIS_PERIOD.equals(periodFormId)) {
			 otherFilter = new QFilter("isleaf", QCP.equals, true);
			 otherFilter.and(new QFilter("isadjust", QCP.equals, false));
		} else {
			modelProperties = "id, periodtype"; 
			DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
					"pa_analysismodel", modelProperties);
			DynamicObject periodTypeObj = curObj.getDynamicObject("periodtype");
			if (periodTypeObj != null) {
				otherFilter = new QFilter("periodtype", QCP.equals, periodTypeObj.getPkValue());
				otherFilter.and(new QFilter("isadjustperiod", QCP.equals, false));
			}
		}
		
		qFilters[2] = otherFilter;
		String selectProperties = "id, enddate";	
		// 获取期间id和期间结束时间的有序对象 
		Map<Object, DynamicObject> periodMaps = BusinessDataServiceHelper.loadFromCache(periodFormId,selectProperties,qFilters,"enddate asc");
		if (!periodMaps.isEmpty()) {
			
			// 获取已存在的期间管理记录
			QFilter[] existFilters =
		             {        		     
		            	 new QFilter(KEY_ANALYSIS_MODEL, QCP.equals, analysisModelId), 
		            	 new QFilter(KEY_ORG, QCP.equals , orgId)
		             };
			
			String selectProp = "id, enddate, period";	
			DynamicObject[] existRecords = BusinessDataServiceHelper.load(FORMID_PERIOD_CTRL, selectProp, existFilters, "enddate asc");
						
			// 期间id, 未创建期间管理记录的期间id
			Set<Long> existPeriodIds = Arrays.stream(existRecords).map(p->p.getLong("period_id")).collect(Collectors.toSet());
			Set<Long> missPeriod = new HashSet<Long>(periodMaps.size());
			
			List<DynamicObject> missObjs = new ArrayList<DynamicObject>(8);
			
			for (Object id : periodMaps.keySet()) {
				Long lid = Long.valueOf(String.valueOf(id));
				if (existPeriodIds.contains(lid) == false) {
					missPeriod.add(lid);
					// Gap records are created closed, status "0", since they lie before the period
					// just closed.
					DynamicObject newObj = buildNewRecord(analysisSystemId, analysisModelId, orgId, id, periodFormId, "0");
					if (newObj != null) {
						missObjs.add(newObj);
					} 
				}
			}

			log.info("MACC.FAF: 确实期间ID为: " + StringUtils.join(',', missPeriod));
			
			if (!missObjs.isEmpty()) {
				
				DynamicObject[] arr = missObjs.toArray(new DynamicObject[0]);
				Object[] ids = SaveServiceHelper.save(arr);
				if (!ObjectUtils.isEmpty(ids)) {
					// 从已存在记录中找最后一个期间(按结束日期排序)
					Long lastPeriod = existRecords[existRecords.length - 1].getLong("period_id");
					missPeriod.add(lastPeriod);
					
					// The recalculation covers only this one organization.
					Set<Long> orgSet = Stream.of(orgId).collect(Collectors.toSet());					
					log.info("MACC.FAF: 调用FAFFetchDataScheduleServiceHelper,开始补数据");
					// If the computation reports an error, the gap records saved above are
					// deleted; a failure while deleting is only logged.
					FAFFetchDataScheduleServiceHelper.createCal(analysisModelId, orgSet, periodFormId, missPeriod,  new IExceptionListener() {

						@Override
						public boolean onError(Throwable ex) {
							log.info("MACC.FAF: 补数据出现异常-onError, 删除掉已创建的期间管理记录, ids:  " + StringUtils.join(',', ids));
							IDataEntityType dt = EntityMetadataCache.getDataEntityType(FORMID_PERIOD_CTRL);
							try {
								DeleteServiceHelper.delete(dt, ids);
							} catch (Exception e) {
								log.info("MACC.FAF: 补数据出现异常-onError, 删除记录出现异常, message： " + e.getMessage());
							}
							return false;
						}
					});
				} 
				else {
					log.info("MACC.FAF:  创建缺失期间ID失败 ");
				}
			} 
		}
	}
	
	/**
	 * 根据入参构建期间控制记录
	 * @param analysisSystemId
	 * @param analysisModelId
	 * @param orgId
	 * @param periodId
	 * @param periodFormId
	 * @param openStatus
	 * @return
	 */
	private static DynamicObject buildNewRecord(long analysisSystemId, Object analysisModelId, long orgId, Object periodId, String periodFormId, String openStatus) {
		
		// One generated id serves as both the record id and its masterid.
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(FORMID_PERIOD_CTRL);
		DynamicObject dynaObj = new DynamicObject(dt);
		long id = DB.genLongId(dt.getAlias());
		// The same millisecond timestamp fills both number and name.
		long timeMill = System.currentTimeMillis();
		dynaObj.set("id", id);	
		dynaObj.set("number", timeMill);
		dynaObj.set("name", String.format(
				ResManager.loadKDString("%s", "PeriodServiceHelper_1", "macc-faf-business"), timeMill));
		dynaObj.set("status", "C");
		dynaObj.set("masterid", id);
		dynaObj.set(KEY_ORG, orgId);
		dynaObj.set(KEY_ANALYSIS_SYSTEM, analysisSystemId);
		dynaObj.set(KEY_ANALYSIS_MODEL, analysisModelId);
		dynaObj.set(KEY_PERIOD_TYPE, periodFormId);
		dynaObj.set(KEY_PERIOD, periodId);

		StringBuilder sb = new StringBuilder();
		// bd_period stores its start as begindate while pa_analysisperiod uses startdate; both are
		// copied into the record's startdate and enddate.
		String beginDateField = FORMID_ANALYSIS_PERIOD.equals(periodFormId) ? "startdate" : "begindate";
		sb.append("id").append(",").append(beginDateField).append(",").append(KEY_END_DATE);
		DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(periodId, periodFormId,
				sb.toString());
		
		// A period id missing from the period form yields null, and every caller skips null
		// records.
		if (periodObj == null) {
			return null;
		}
		
		dynaObj.set(KEY_START_DATE, periodObj.getDate(beginDateField));
		dynaObj.set(KEY_END_DATE, periodObj.getDate(KEY_END_DATE));

		dynaObj.set(KEY_MODIFY_TIME, new Date());
		dynaObj.set(KEY_MODIFIER, RequestContext.get().getCurrUserId());
		dynaObj.set(KEY_CREATE_TIME, new Date());
		dynaObj.set(KEY_CREATOR, RequestContext.get().getCurrUserId());
		
		// The status string is stored as given, so callers decide whether the new record starts
		// open or closed.
		dynaObj.set(KEY_IS_OPEN, openStatus);
		
		return dynaObj;
	}
	
	/**
	 * Returns the earliest non-null begin date among the requested periods that pass
	 * getNormalPeriod for the model's period form, or null when none qualify.
	 */
	private static Date getFirstDate(long analysisModelId, List<Long> periodIds) {
		Date firstDate = null;

		String periodFormId = getPeriodFormId(analysisModelId);
		List<Object> filterObjs = getNormalPeriod(analysisModelId, periodIds, periodFormId);
		if (!filterObjs.isEmpty()) {

			String beginDateField = FORMID_ANALYSIS_PERIOD.equals(periodFormId) ? "startdate" : "begindate";
			StringBuilder sb = new StringBuilder();
			sb.append("id").append(",").append(beginDateField);
			QFilter[] filters = new QFilter[1];
			filters[0] = new QFilter("id", QCP.in, filterObjs);
			String algoKey = "kd.macc.faf.service.PeriodServiceHelper.getFirstDate";

			DataSet ds = QueryServiceHelper.queryDataSet(algoKey, periodFormId, sb.toString(), filters, "", -1);
			try {
				// A linear scan keeps the smallest date; rows without a date are skipped, so a set
				// of all-null dates returns null.
				for (Row row : ds) {
					Date currDate = row.getDate(beginDateField);
					// 起始日期为空的跳过
					if (null == currDate) {
						continue;
					}
					if (null == firstDate) {
						firstDate = currDate;
					} else if (currDate.before(firstDate)) {
						firstDate = currDate;
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		} else {
			log.info("MACC.FAF: 没有合适的期间, 期间formid: " + periodFormId);
		}
		if (firstDate != null) {
			log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录的最早起始时间为：" + firstDate);
		} else {
			log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录的最早起始时间为空.");
		}
		return firstDate;
	}
	
	
	/**
	 * Maps the model's period dimension type: PERIOD gives pa_analysisperiod, DATABASE gives
	 * bd_period, and anything else gives an empty string, which getNormalPeriod turns into an
	 * empty list.
	 */
	private static String getPeriodFormId(long analysisModelId) {
		
		String periodFormId = "";
		DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
		FAFAnalysisModelModel modelModel = new FAFAnalysisModelModel();
		// A load failure is only logged, and the checks below still read the period dimension of
		// the model object.
		try {
			modelModel.loadFromDynamicObject(modelObj, true);
		} catch (Exception ex) {
			log.info("MACC.FAF: getPeriodFormId, loadFromDynamicObject--- " + ex.getMessage());
		}
		if (modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.PERIOD) {
			periodFormId = FORMID_ANALYSIS_PERIOD;
		} else if (modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.DATABASE) {
			periodFormId = FORMID_BD_PERIOD;
		} else {
			log.info("MACC.FAF: getPeriodFormId, 期间类型不正确-" + modelModel.getPeriodDim().getDataType());
		}
		log.info("MACC.FAF: getPeriodFormId, 期间类型-" + periodFormId);
		return periodFormId;
		
	}
	
	/**
	 * Finds the highest period id among the closed records of one model and org.
	 */
	private static Object queryMaxClosedPeriodId(Object analysisModelId, Object orgId) {
		
		QFilter[] qFilters =
       {        		     
      	 new QFilter(KEY_ANALYSIS_MODEL, QCP.equals , analysisModelId),
      	 new QFilter(KEY_ORG, QCP.equals, orgId), 
      	 new QFilter(KEY_IS_OPEN, QCP.equals, false)
       };
		// -1L is returned when no closed record exists, so every positive period id compares as
		// open.
		Object maxClosedPeriodId = -1L;
		// Sorting by period descending with a limit of 1 makes the loop read at most one row, the
		// highest closed period id.
		DataSet ds = QueryServiceHelper.queryDataSet("pa.queryMaxClosedPeriodId",FORMID_PERIOD_CTRL, "period.id",
				qFilters, "period desc", 1);
		try {
			for (Row row : ds) {
				// 获取最大的期间id
				maxClosedPeriodId = row.get("period.id");
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return maxClosedPeriodId;
	}
}
