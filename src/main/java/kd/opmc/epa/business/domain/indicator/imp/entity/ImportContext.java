/*
 * Holds the shared state of one indicator import task: the request context, file details,
 * operation type, score settings, lookup maps keyed by sheet or entity, progress counters and stop
 * flags. The parsing, validation and storing steps all read and update the same instance. For that
 * reason the bill counters are AtomicIntegers and most maps are ConcurrentHashMaps created when
 * the object is built. Fields marked with both @JsonIgnore and @JSONField(serialize = false) hold
 * runtime objects that Jackson and fastjson leave out when writing JSON. Collection setters swap
 * in a new map, so anyone still holding the old reference keeps writing to a map the context no
 * longer uses.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

/**
 * 上下文
 * 
 *
 */
public class ImportContext {
	/**
	 * Excluded from JSON output, so a context rebuilt from JSON has rc null until setRc is called.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private RequestContext rc;
	// 是否是从恢复中重启的任务
	private boolean recoveryTaskFlag = false;
	/**
	 * The string is stored exactly as given; neither the field nor setOpType checks it against
	 * known operation types.
	 */
	private String opType = "updateandnew";// 默认为更新并新增
	@JsonIgnore
	@JSONField(serialize = false)
	private Map<String, Map<String, DynamicObject>> tplFieldConfig;// 匹配模板字段和单据头字段的缓存
	/**
	 * Package-private, with no initializer and no JSON exclusion: it is null until
	 * setEntityBdFieldMainPropName runs, and it is written when the context is serialized.
	 */
	Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName;// 单据列表档案字段缓存
	@JsonIgnore
	@JSONField(serialize = false)
	private DynamicObject sysParam;// 参数

	/**
	 * A boxed Long, so it stays null if never set, and toString prints "fileSize=null".
	 */
	private Long fileSize;// 导入文件的大小
	/**
	 * Both path fields are volatile, so a path set on one thread is seen by other threads that
	 * read it without locking.
	 */
	private volatile String filePath;// 导入文件的路径
	private volatile String fileLocalPath;// 导入文件的本地路径
	private String fileType;// 导入文件类型
	private String fileName;// 导入文件的名称

	private boolean serialModel = false;// 串行模式

	@JsonIgnore
	@JSONField(serialize = false)
	private ImportLog importLog;// 导入日志

	/**
	 * Plain ints with no synchronization; finishedRowCount changes only through addParserCount
	 * (+1) or by being overwritten with setFinishedRowCount.
	 */
	private int totalRowCount;// 总行数 ，实体行数简单统计
	private int finishedRowCount;// 已完成解析的行数

	/**
	 * Grows through addTotalBillCount or is replaced outright by setTotalBillCount.
	 */
	private int totalBillCount;// 总单据数 ，实体行行数简单统计

	/**
	 * The four counters have no setters, so each AtomicInteger instance stays fixed and only its
	 * value changes. The add* methods and holders of the object returned by a getter both change
	 * that same value.
	 */
	private volatile AtomicInteger finishedBillCount = new AtomicInteger(0);// 已完成导入的单据数
	private volatile AtomicInteger successedBillCount = new AtomicInteger(0);// 已成功导入的单据数
	private volatile AtomicInteger finishedValidateBillCount = new AtomicInteger(0);// 已验证导入的单据数
	private volatile AtomicInteger successedValidateBillCount = new AtomicInteger(0);// 已验证成功导入的单据数

	/**
	 * Two separate boxed ids, both null until set; nothing here keeps them consistent with each
	 * other.
	 */
	private Long taskPkId;// 导入日志的ID
	private Long taskId;// 导入日志的ID

	/**
	 * Together with numAccuracy, maxScore, minScore and groupFlag, these are stored as given; the
	 * context does not check, for example, that minScore is at most maxScore.
	 */
	private String scoreCalcWay;// 得分计算方式
	private String numAccuracy;// 数值精度
	private BigDecimal maxScore;// 百分制时的最大值
	private BigDecimal minScore;// 百分制时的最小值
	private boolean groupFlag;// 是否有分组

	private Long scoreSystemId;

	private Map<String, Object> extOption;// 扩展参数
	private String appId;
	private String serviceAppId;
	private String pageId;
	private String mainFormId;// 存储导入配置的表单
	/**
	 * Created with an initial capacity of 16 and a usable default. Its setter replaces the whole
	 * map rather than merging into it.
	 */
	private Map<String, Integer> sheetRowCountMap = new ConcurrentHashMap<>(16);
	/**
	 * The maps are chained: a sheet name looks up its entity number here, and that entity number
	 * looks up its unique value in entityIdToUniqueValMap.
	 */
	private Map<String, String> sheetEntityMap = new ConcurrentHashMap<>(16);// sheetName：entityNum
	private Map<String, String> entityIdToUniqueValMap = new ConcurrentHashMap<>(16);// entityNum：
																						// uniqueValue
	private ConcurrentHashMap<String, Map<String, Integer>> sheetDataSizeMap = new ConcurrentHashMap<>(6);// 多子表的数量
																											// 含列头
	private Map<String, String> entityRelationField = new ConcurrentHashMap<>(16);
	/**
	 * Null until setMultiEntityDbTranSeq is called. The set of entities excluded from multi-entity
	 * storage, declared just below, is also null until it is set.
	 */
	private List<String> multiEntityDbTranSeq;// 多实体事务保存的顺序，与Entity的顺序一致，0：外层，1：内层
	// 不参与多实体存储的实体
	private Set<String> excludeMultiEntityDbTran;
	private String areaPerm;// 区域权限参数

	/**
	 * Excluded from JSON; the map holds live IFormView objects keyed by form id, and it starts
	 * empty.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private Map<String, IFormView> formIdEntityFormViewMap = new ConcurrentHashMap<>(16);// 用于缓存参与导入表单的Model
	/**
	 * Unlike the view cache, this map is written to JSON. Its values are untyped Object maps, so
	 * they serialize only as far as their contents allow.
	 */
	private Map<String, Map<String, Object>> areaConfigMap = new ConcurrentHashMap<>(16);// 区域配置缓存
	private List<String> effectSheetNames;
	@JsonIgnore
	@JSONField(serialize = false)
	private MainEntityType entityType;
	@JsonIgnore
	@JSONField(serialize = false)
	private OperateOption opParam;

	/**
	 * Not volatile, unlike the stop flags below, so it carries no visibility guarantee between
	 * threads.
	 */
	private boolean hasErrorRow = false;// 是否有错误的行

	/**
	 * userHasTerminator, sysTerminator and canUserTerminate are volatile, so a change made on one
	 * thread is seen by worker threads that poll the getters. The context only stores these flags
	 * and never acts on them itself.
	 */
	private volatile boolean userHasTerminator = false;// 用户是否已经发起了终止请求
	private volatile boolean sysTerminator = false;// 系统是否已经发起了终止请求

	/**
	 * A plain boolean, false until setNeedRelationInStoreForMEMS(true) is called.
	 */
	private boolean needRelationInStoreForMEMS = false;// 是否需要在存储的时候才关联
														// 当多个无关联子表区域的时候，在上传文件时不会自动计算列，需要入库时再关联
	private volatile boolean canUserTerminate = true;// 用于判断用户是否可以提交任务终止

	private String srcFile;
	private Long indicatorgroupid;
	private Long actevalObjid;
	private String errorFileForAllData;// 用于支撑导入的文件为错误行存储到数据库的字段
	private String errorFileForErrorData;// 用于支撑导入错误行为数据包存储到数据库的字段
	/**
	 * Null until set; the getter returns the caller's own map, not a copy.
	 */
	private Map<String, Object> pageCustomParams;// 可以开发人员根据自己需求进行扩展导入功能时，灵活传递一些参数到后台的方法中，供二开使用

	public Map<String, Object> getPageCustomParams() {
		return pageCustomParams;
	}

	public void setPageCustomParams(Map<String, Object> pageCustomParams) {
		this.pageCustomParams = pageCustomParams;
	}

	/**
	 * 
	 * 自定义参数
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<String, Object>(16);

	/**
	 * Returns the live map, which is excluded from JSON. Because it is a ConcurrentHashMap,
	 * putting a null key or value throws NullPointerException.
	 */
	public ConcurrentHashMap<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
		this.customParams = customParams;
	}

	public boolean isHasErrorRow() {
		return hasErrorRow;
	}

	public void setHasErrorRow(boolean hasErrorRow) {
		this.hasErrorRow = hasErrorRow;
	}

	/**
	 * Returns the live map, so callers add relation entries directly; setEntityRelationField swaps
	 * in a different map.
	 */
	public Map<String, String> getEntityRelationField() {
		return entityRelationField;
	}

	public Long getIndicatorgroupid() {
		return indicatorgroupid;
	}

	public void setIndicatorgroupid(Long indicatorgroupid) {
		this.indicatorgroupid = indicatorgroupid;
	}

	public Long getActevalObjid() {
		return actevalObjid;
	}

	public void setActevalObjid(Long actevalObjid) {
		this.actevalObjid = actevalObjid;
	}

	public void setEntityRelationField(Map<String, String> entityRelationField) {
		this.entityRelationField = entityRelationField;
	}

	public Map<String, Map<String, Object>> getAreaConfigMap() {
		return areaConfigMap;
	}

	public void setAreaConfigMap(Map<String, Map<String, Object>> areaConfigMap) {
		this.areaConfigMap = areaConfigMap;
	}

	/**
	 * Both index maps are keyed by entity number. They are filled one entity at a time through
	 * their setters, not replaced as a whole.
	 */
	private Map<String, Map<String, String>> cellIndexOfEntities = new ConcurrentHashMap<>(6);
	private Map<String, Map<String, String>> cellNameIndexOfEntities = new ConcurrentHashMap<>(6);
	/**
	 * Starts empty; unlike the two index maps, setMergeCellList replaces the whole map.
	 */
	private Map<String, List<String>> mergeCellList = new ConcurrentHashMap<>();

	public Map<String, Map<String, String>> getCellIndexOfEntities() {
		return cellIndexOfEntities;
	}

	/**
	 * Despite its name, this does not replace the field. It puts one entity's index map under
	 * entityNum and overwrites any earlier map for that entity. For example, calling
	 * setCellIndexOfEntities("e1", m) and then getCellIndexOfEntities().get("e1") returns m. A
	 * null entityNum or map throws NullPointerException.
	 */
	public void setCellIndexOfEntities(String entityNum, Map<String, String> cellIndexOfEntities) {
		this.cellIndexOfEntities.put(entityNum, cellIndexOfEntities);
	}

	public Map<String, Map<String, String>> getCellNameIndexOfEntities() {
		return cellNameIndexOfEntities;
	}

	/**
	 * Works like setCellIndexOfEntities, but for the map of cell names in each entity; null
	 * arguments throw in the same way.
	 */
	public void setCellNameIndexOfEntities(String entityNum, Map<String, String> cellNameIndexOfEntities) {
		this.cellNameIndexOfEntities.put(entityNum, cellNameIndexOfEntities);
	}

	public Map<String, List<String>> getMergeCellList() {
		return mergeCellList;
	}

	public void setMergeCellList(Map<String, List<String>> mergeCellList) {
		this.mergeCellList = mergeCellList;
	}

	/**
	 * Excluded from JSON, so it must be set again with setBaseDataContainer after the context is
	 * rebuilt.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private BaseDataContainer baseDataContainer;// 基础资料引擎对象

	/**
	 * @return the rc
	 */
	public RequestContext getRc() {
		return rc;
	}

	/**
	 * @param rc the rc to set
	 */
	public void setRc(RequestContext rc) {
		this.rc = rc;
	}

	/**
	 * Returns false unless setRecoveryTaskFlag(true) was called.
	 */
	public boolean getRecoveryTaskFlag() {
		return recoveryTaskFlag;
	}

	public void setRecoveryTaskFlag(boolean recoveryTaskFlag) {
		this.recoveryTaskFlag = recoveryTaskFlag;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public String getNumAccuracy() {
		return numAccuracy;
	}

	public void setNumAccuracy(String numAccuracy) {
		this.numAccuracy = numAccuracy;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileLocalPath() {
		return fileLocalPath;
	}

	public void setFileLocalPath(String fileLocalPath) {
		this.fileLocalPath = fileLocalPath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public ImportLog getImportLog() {
		return importLog;
	}

	public void setImportLog(ImportLog importLog) {
		this.importLog = importLog;
	}

	public int getTotalRowCount() {
		return totalRowCount;
	}

	public void setTotalRowCount(int totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public int getFinishedRowCount() {
		return finishedRowCount;
	}

	public void setFinishedRowCount(int finishedRowCount) {
		this.finishedRowCount = finishedRowCount;
	}

	public int getTotalBillCount() {
		return totalBillCount;
	}

	public void setTotalBillCount(int totalBillCount) {
		this.totalBillCount = totalBillCount;
	}

	/**
	 * Returns the shared AtomicInteger itself, so calling incrementAndGet on the result changes
	 * the context's count.
	 */
	public AtomicInteger getFinishedBillCount() {
		return finishedBillCount;
	}

	public AtomicInteger getSuccessedBillCount() {
		return successedBillCount;
	}

	public AtomicInteger getFinishedValidateBillCount() {
		return finishedValidateBillCount;
	}

	public AtomicInteger getSuccessedValidateBillCount() {
		return successedValidateBillCount;
	}

	public Long getTaskPkId() {
		return taskPkId;
	}

	public void setTaskPkId(Long taskPkId) {
		this.taskPkId = taskPkId;
	}

	public String getScoreCalcWay() {
		return scoreCalcWay;
	}

	public void setScoreCalcWay(String scoreCalcWay) {
		this.scoreCalcWay = scoreCalcWay;
	}

	public BigDecimal getMaxScore() {
		return maxScore;
	}

	public void setMaxScore(BigDecimal maxScore) {
		this.maxScore = maxScore;
	}

	public BigDecimal getMinScore() {
		return minScore;
	}

	public void setMinScore(BigDecimal minScore) {
		this.minScore = minScore;
	}

	public boolean getGroupFlag() {
		return groupFlag;
	}

	public void setGroupFlag(boolean groupFlag) {
		this.groupFlag = groupFlag;
	}

	public Map<String, Object> getExtOption() {
		return extOption;
	}

	public void setExtOption(Map<String, Object> extOption) {
		this.extOption = extOption;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getServiceAppId() {
		return serviceAppId;
	}

	public void setServiceAppId(String serviceAppId) {
		this.serviceAppId = serviceAppId;
	}

	public String getMainFormId() {
		return mainFormId;
	}

	public void setMainFormId(String mainFormId) {
		this.mainFormId = mainFormId;
	}

	public Map<String, Integer> getSheetRowCountMap() {
		return sheetRowCountMap;
	}

	public void setSheetRowCountMap(Map<String, Integer> sheetRowCountMap) {
		this.sheetRowCountMap = sheetRowCountMap;
	}

	public Map<String, String> getSheetEntityMap() {
		return sheetEntityMap;
	}

	public void setSheetEntityMap(Map<String, String> sheetEntityMap) {
		this.sheetEntityMap = sheetEntityMap;
	}

	public Map<String, String> getEntityIdToUniqueValMap() {
		return entityIdToUniqueValMap;
	}

	public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
		this.entityIdToUniqueValMap = entityIdToUniqueValMap;
	}

	public ConcurrentHashMap<String, Map<String, Integer>> getSheetDataSizeMap() {
		return sheetDataSizeMap;
	}

	public void setSheetDataSizeMap(ConcurrentHashMap<String, Map<String, Integer>> sheetDataSizeMap) {
		this.sheetDataSizeMap = sheetDataSizeMap;
	}

	public Map<String, IFormView> getFormIdEntityFormViewMap() {
		return formIdEntityFormViewMap;
	}

	public void setFormIdEntityFormViewMap(Map<String, IFormView> formIdEntityFormViewMap) {
		this.formIdEntityFormViewMap = formIdEntityFormViewMap;
	}

	public List<String> getEffectSheetNames() {
		return effectSheetNames;
	}

	public void setEffectSheetNames(List<String> effectSheetNames) {
		this.effectSheetNames = effectSheetNames;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public OperateOption getOpParam() {
		return opParam;
	}

	public void setOpParam(OperateOption opParam) {
		this.opParam = opParam;
	}

	public BaseDataContainer getBaseDataContainer() {
		return baseDataContainer;
	}

	public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
		this.baseDataContainer = baseDataContainer;
	}

	public DynamicObject getSysParam() {
		return sysParam;
	}

	public void setSysParam(DynamicObject sysParam) {
		this.sysParam = sysParam;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
		return tplFieldConfig;
	}

	public void setTplFieldConfig(Map<String, Map<String, DynamicObject>> tplFieldConfig) {
		this.tplFieldConfig = tplFieldConfig;
	}

	public Map<String, Map<String, Map<String, Object>>> getEntityBdFieldMainPropName() {
		return entityBdFieldMainPropName;
	}

	public void setEntityBdFieldMainPropName(Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName) {
		this.entityBdFieldMainPropName = entityBdFieldMainPropName;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	/**
	 * 给完成导入的单据数加上count
	 */
	public void addFinishedBillCount(int count) {
		// getAndAdd returns the old value, which is discarded here. A negative count decreases the
		// total, for example 5 + (-2) leaves 3, and a sum beyond Integer.MAX_VALUE wraps to a
		// negative number.
		finishedBillCount.getAndAdd(count);
	}

	/**
	 * 给成功导入的单据数加上count
	 */
	public void addSuccessedBillCount(int count) {
		// Same arithmetic as addFinishedBillCount: with 4 successes so far,
		// addSuccessedBillCount(2) leaves 6.
		successedBillCount.getAndAdd(count);
	}

	/**
	 * 给完成验证导入的单据数加上count
	 */
	public void addFinishedValidateBillCount(int count) {
		// Adds to the validation count, which is kept apart from the import counters; for example,
		// validating 3 bills gives 3 here without changing finishedBillCount.
		finishedValidateBillCount.getAndAdd(count);
	}

	/**
	 * 给成功验证导入的单据数加上count
	 */
	public void addSuccessedValidateBillCount(int count) {
		successedValidateBillCount.getAndAdd(count);
	}

	/**
	 * 给总单据数加上count
	 */
	public void addTotalBillCount(int count) {
		// A plain int addition: with 10 already counted, addTotalBillCount(5) gives 15. Overflow
		// wraps, as with any int.
		totalBillCount += count;
	}

	/**
	 * 给已完成解析的行数+1
	 */
	public void addParserCount() {
		// Adds exactly one parsed row per call, so 20 calls after setFinishedRowCount(0) leave 20.
		finishedRowCount += 1;
	}

	public boolean isSerialModel() {
		return serialModel;
	}

	public void setSerialModel(boolean serialModel) {
		this.serialModel = serialModel;
	}

	public boolean isUserHasTerminator() {
		return userHasTerminator;
	}

	public void setUserHasTerminator(boolean userHasTerminator) {
		this.userHasTerminator = userHasTerminator;
	}

	public boolean isSysTerminator() {
		return sysTerminator;
	}

	/**
	 * Sets only the system stop flag; the user stop flag and canUserTerminate stay as they were.
	 */
	public void setSysTerminator(boolean sysTerminator) {
		this.sysTerminator = sysTerminator;
	}

	public boolean isNeedRelationInStoreForMEMS() {
		return needRelationInStoreForMEMS;
	}

	public void setNeedRelationInStoreForMEMS(boolean needRelationInStoreForMEMS) {
		this.needRelationInStoreForMEMS = needRelationInStoreForMEMS;
	}

	public boolean isCanUserTerminate() {
		return canUserTerminate;
	}

	public void setCanUserTerminate(boolean canUserTerminate) {
		this.canUserTerminate = canUserTerminate;
	}

	public List<String> getMultiEntityDbTranSeq() {
		return multiEntityDbTranSeq;
	}

	public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
		this.multiEntityDbTranSeq = multiEntityDbTranSeq;
	}

	public Set<String> getExcludeMultiEntityDbTran() {
		return excludeMultiEntityDbTran;
	}

	public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
		this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
	}

	public String getErrorFileForAllData() {
		return errorFileForAllData;
	}

	public void setErrorFileForAllData(String errorFileForAllData) {
		this.errorFileForAllData = errorFileForAllData;
	}

	public String getErrorFileForErrorData() {
		return errorFileForErrorData;
	}

	public void setErrorFileForErrorData(String errorFileForErrorData) {
		this.errorFileForErrorData = errorFileForErrorData;
	}

	public String getSrcFile() {
		return srcFile;
	}

	public void setSrcFile(String srcFile) {
		this.srcFile = srcFile;
	}

	public String getAreaPerm() {
		return areaPerm;
	}

	public void setAreaPerm(String areaPerm) {
		this.areaPerm = areaPerm;
	}

	public Long getScoreSystemId() {
		return scoreSystemId;
	}

	public void setScoreSystemId(Long scoreSystemId) {
		this.scoreSystemId = scoreSystemId;
	}

	/**
	 * Builds the text by hand from most fields, including those excluded from JSON such as rc,
	 * importLog and baseDataContainer. Each of these is printed through its own toString, so the
	 * output can be long. The score method and group flag appear under the labels "scoreCalcway"
	 * and "isGroup".
	 */
	@Override
	public String toString() {
		return "ImportContext{" + "rc=" + rc + ", recoveryTaskFlag=" + recoveryTaskFlag + ", opType='" + opType + '\''
				+ ", tplFieldConfig=" + tplFieldConfig + ", entityBdFieldMainPropName=" + entityBdFieldMainPropName
				+ ", sysParam=" + sysParam + ", fileSize=" + fileSize + ", filePath='" + filePath + '\''
				+ ", fileLocalPath='" + fileLocalPath + '\'' + ", fileType='" + fileType + '\'' + ", fileName='"
				+ fileName + '\'' + ", serialModel=" + serialModel + ", importLog=" + importLog + ", totalRowCount="
				+ totalRowCount + ", finishedRowCount=" + finishedRowCount + ", totalBillCount=" + totalBillCount
				+ ", finishedBillCount=" + finishedBillCount + ", successedBillCount=" + successedBillCount
				+ ", finishedValidateBillCount=" + finishedValidateBillCount + ", successedValidateBillCount="
				+ successedValidateBillCount + ", taskPkId=" + taskPkId + ", scoreCalcway='" + scoreCalcWay + '\''
				+ ", numAccuracy='" + numAccuracy + '\'' + ", maxScore=" + maxScore + ", minScore=" + minScore
				+ ", isGroup=" + groupFlag + ", extOption=" + extOption + ", appId='" + appId + '\'' + ", serviceAppId='"
				+ serviceAppId + '\'' + ", pageId='" + pageId + '\'' + ", mainFormId='" + mainFormId + '\''
				+ ", sheetRowCountMap=" + sheetRowCountMap + ", sheetEntityMap=" + sheetEntityMap
				+ ", entityIdToUniqueValMap=" + entityIdToUniqueValMap + ", sheetDataSizeMap=" + sheetDataSizeMap
				+ ", entityRelationField=" + entityRelationField + ", multiEntityDbTranSeq=" + multiEntityDbTranSeq
				+ ", excludeMultiEntityDbTran=" + excludeMultiEntityDbTran + ", formIdEntityFormViewMap="
				+ formIdEntityFormViewMap + ", areaConfigMap=" + areaConfigMap + ", effectSheetNames="
				+ effectSheetNames + ", entityType=" + entityType + ", opParam=" + opParam + ", hasErrorRow="
				+ hasErrorRow + ", userHasTerminator=" + userHasTerminator + ", sysTerminator=" + sysTerminator
				+ ", needRelationInStoreForMEMS=" + needRelationInStoreForMEMS + ", canUserTerminate="
				+ canUserTerminate + ", srcFile='" + srcFile + '\'' + ", indicatorgroupid=" + indicatorgroupid
				+ ", errorFileForAllData='" + errorFileForAllData + '\'' + ", errorFileForErrorData='"
				+ errorFileForErrorData + '\'' + ", customParams=" + customParams + ", cellIndexOfEntities="
				+ cellIndexOfEntities + ", cellNameIndexOfEntities=" + cellNameIndexOfEntities + ", mergeCellList="
				+ mergeCellList + ", baseDataContainer=" + baseDataContainer + '}';
	}
}
