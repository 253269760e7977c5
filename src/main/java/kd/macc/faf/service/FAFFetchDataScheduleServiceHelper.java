/*
 * Schedules the data computation of an analysis model: one computation task record (entity
 * faf_caltask) per organization and period, saved in the waiting state for the computation to
 * pick up. When scheduling fails, the cause goes to the caller's listener and nothing is saved.
 */
package kd.macc.faf.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * 取数计算调度服务
 */
public class FAFFetchDataScheduleServiceHelper {

	private static final Log log = LogFactory.getLog(FAFFetchDataScheduleServiceHelper.class);

	private final static String FORMID_CAL_TASK = "faf_caltask";
	private final static String STATE_WAITING = "waiting";

	/**
	 * 创建计算任务: 每个组织和期间一条, 失败时交给监听处理
	 * @param analysisModelId
	 * @param orgIds
	 * @param periodFormId 期间表单标识 bd_period or pa_analysisperiod
	 * @param periodIds
	 * @param listener
	 */
	public static void createCal(long analysisModelId, Set<Long> orgIds, String periodFormId, Set<Long> periodIds,
			IExceptionListener listener) {
		log.info("MACC.FAF: 创建计算任务. Method: createCal");
		try {
			DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
			if (model == null) {
				throw new KDBizException(ResManager.loadKDString("分析模型不存在。",
						"FAFFetchDataScheduleServiceHelper_0", "macc-faf-business"));
			}
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType(FORMID_CAL_TASK);
			List<DynamicObject> tasks = new ArrayList<DynamicObject>();
			for (Long orgId : orgIds) {
				for (Long periodId : periodIds) {
					DynamicObject task = new DynamicObject(dt);
					task.set("analysismodel", analysisModelId);
					task.set("org", orgId);
					task.set("periodtype", periodFormId);
					task.set("period", periodId);
					task.set("state", STATE_WAITING);
					tasks.add(task);
				}
			}
			SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
		} catch (Exception ex) {
			log.error("MACC.FAF: 创建计算任务出现异常, message: " + ex.getMessage());
			listener.onError(ex);
		}
	}
}
