/*
 * Holds one row error entry: the sheet name, the start, end and error row indexes, the owning
 * ImportLog, and a list of message hash codes. The constructors store the fields and then call
 * setMsg, which registers the text in the owner's errorInfos under String.hashCode and appends
 * that code. getMsg rebuilds the text by looking each code up again. Only msgHashCode is
 * serialized. The other fields are excluded from Jackson and fastjson output, so a deserialized
 * record has no owner or indexes until they are set.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;

/**
 * 行错误日志模型类
 */
public class ImportRowErrorLog implements Serializable {

	private static final long serialVersionUID = 8537879060759292506L;

	private static Log log = LogFactory.getLog(ImportRowErrorLog.class);
	// sheet 名称
	@JsonIgnore
	@JSONField(serialize = false)
	private String sheetName;
	// 开始下标
	@JsonIgnore
	@JSONField(serialize = false)
	private int startIndex;
	// 结束下标
	@JsonIgnore
	@JSONField(serialize = false)
	private int endIndex;
	// 报错下标
	@JsonIgnore
	@JSONField(serialize = false)
	private int errorIndex;
	// 数据引入日志
	@JsonIgnore
	@JSONField(serialize = false)
	private ImportLog importLog;
	// 消息编码列表
	private List<Integer> msgHashCode;


	/**
	 * 构造函数
	 *
	 * @param sheetName  分录名称
	 * @param startIndex 开始下标
	 * @param endIndex   结束下标
	 * @param msg        状态信息
	 * @param importLog  数据引入日志
	 */
	public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, String msg, ImportLog importLog) {
		// The error index defaults to the start index.
		initImportRowErrorLog(sheetName, startIndex, endIndex, startIndex, msg, importLog);
	}

	/**
	 * 构造函数
	 *
	 * @param sheetName  分录名称
	 * @param startIndex 开始下标
	 * @param endIndex   结束下标
	 * @param errorIndex 错误下标
	 * @param msg        状态信息
	 * @param importLog  数据引入日志
	 */
	public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg, ImportLog importLog) {
		initImportRowErrorLog(sheetName, startIndex, endIndex, errorIndex, msg, importLog);
	}

	/**
	 * 详细的系统异常信息
	 *
	 * @param throwable
	 * @return
	 */
	public static String getExceptionInfoWithSys(Throwable throwable) {
		// A system parameter chooses between the full formatted exception and a fixed localized
		// message.
		final boolean showStackTrace = SystemParamServiceHelper.isShowStackTrace();
		if (showStackTrace) {
			// 返回详细异常信息
			try {
				return CommonUtil.formatException(throwable);
			} catch (IOException e) {
				// The IOException from formatting is rethrown as a KDException with
				// BosErrorCode.systemError, so callers never receive a checked exception.
				throw new KDException(e, BosErrorCode.systemError);
			}
		} else {
			// Loaded from the resource key ImportRowErrorLog_0 in opmc-epa-business, so the
			// returned text follows the current locale.
			final String importErrMsg = ResManager.loadKDString("引入失败，请分析日志。", "ImportRowErrorLog_0", "opmc-epa-business");
			return importErrMsg;
		}
	}

	/**
	 * 获取数据引入日志
	 *
	 * @return 数据引入日志
	 */
	public ImportLog getImportLog() {
		return importLog;
	}

	/**
	 * 设置数据引入日志
	 *
	 * @param importLog 引入日志
	 */
	public void setImportLog(ImportLog importLog) {
		this.importLog = importLog;
	}

	/**
	 * 获取 sheet 名称
	 *
	 * @return sheet 名称
	 */
	public String getSheetName() {
		return sheetName;
	}

	/**
	 * 设置 sheet 名称
	 *
	 * @param sheetName sheet 名称
	 */
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	/**
	 * 获取起始下标
	 *
	 * @return 起始下标
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * 设置起始下标
	 *
	 * @param startIndex 起始下标
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * 获取结束下标
	 *
	 * @return 结束下标
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * 设置结束下标
	 *
	 * @param endIndex 结束下标
	 */
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public int getErrorIndex() {
		return errorIndex;
	}

	public void setErrorIndex(int errorIndex) {
		this.errorIndex = errorIndex;
	}

	/**
	 * 获取状态消息
	 *
	 * @return
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	public String getMsg() {
		final List<Integer> msgHashCode = getMsgHashCode();
		if (CollectionUtils.isEmpty(msgHashCode)) {
			// Returns an empty string when there are no codes, including when the list is null.
			return "";
		}
		final StringBuilder builder = new StringBuilder();
		// 这里对错误进行去重
		final List<Integer> collect = msgHashCode.stream().distinct().collect(Collectors.toList());
		collect.forEach(code -> {
			final String info = this.importLog.getErrorInfos().get(code);
			builder.append(info).append(IndConstant.LINE_SEPARATOR);
		});
		return builder.toString();
	}

	/**
	 * 设置状态消息
	 *
	 * @param msg 消息
	 */
	public void setMsg(String msg) {
		// A null or empty message adds no code, so a record built with one has an empty list and
		// ImportLog.writeRowLog ignores it.
		if (StringUtils.isEmpty(msg)) {
			return;
		}
		final int hashCode = msg.hashCode();
		log.info("===hashCode==={}=======", hashCode);
		// 如果不存在的话，才需要进行添加
		final String errorInfo = this.importLog.getErrorInfos().get(hashCode);
		log.info("===errorInfo==={}=======", errorInfo);
		// Only the first text stored for a hash code is kept, and a later message with the same
		// code does not replace it.
		if (StringUtils.isEmpty(errorInfo)) {
			// 以哈希码登记错误信息，避免重复存储
			this.importLog.getErrorInfos().put(hashCode, msg);
		}
		// The code is appended on every call even if it is already present, and getMsg removes the
		// repeats.
		getMsgHashCode().add(hashCode);
	}

	public List<Integer> getMsgHashCode() {
		return msgHashCode;
	}

	public void setMsgHashCode(List<Integer> msgHashCode) {
		this.msgHashCode = msgHashCode;
	}

	/**
	 * Leaves msgHashCode and importLog null. setMsg dereferences both, so both must be set before
	 * it is called.
	 */
	public ImportRowErrorLog() {
	}

	private final void initImportRowErrorLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg,
											 ImportLog importLog) {
		this.sheetName = sheetName;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.errorIndex = errorIndex;
		this.importLog = importLog;
		// The list must exist before setMsg runs, because setMsg appends to it.
		this.msgHashCode = new LinkedList<>();
		setMsg(msg);
	}
}
