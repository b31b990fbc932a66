/*
 * Collects the error output of one import: row error records grouped by sheet name and then by
 * error row index, a shared table of message texts keyed by hash code, the empty row indexes of
 * each sheet, and a plain list of log lines. Each ImportRowErrorLog registers its message text in
 * this log's errorInfos and keeps only the hash codes. writeRowLog merges records that share a
 * sheet and a row, so codes added earlier are kept. All maps are concurrent, but errorLogs is a
 * plain LinkedList.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据引入错误日志模型类
 */
@SdkPublic(scriptName = "数据引入错误日志工具类")
public class ImportLog {
	// 需要定位到行数
	private ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors =
			new ConcurrentHashMap<>(1);

	/**
	 * Maps a message's String.hashCode to its text. ImportRowErrorLog.setMsg fills it and getMsg
	 * reads it, so each distinct text is stored once no matter how many rows report it.
	 */
	private ConcurrentHashMap<Integer, String> errorInfos = new ConcurrentHashMap<>(16);

	// 空行(sheet 名称, 空行下标)
	private ConcurrentHashMap<String, Set<Integer>> emptyRowIndex = new ConcurrentHashMap<>(1);

	/**
	 * Exposed only through getErrorLogs, which returns this list itself rather than a copy.
	 */
	private List<String> errorLogs = new LinkedList<>();

	/**
	 * 获取行错误
	 *
	 * @return
	 */
	@SdkInternal
	public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
		return rowErrors;
	}

	/**
	 * 设置行错误
	 *
	 * @param rowErrors
	 */
	@SdkInternal
	public void setRowErrors(ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors) {
		this.rowErrors = rowErrors;
	}

	/**
	 * 获取空行
	 *
	 * @return
	 */
	@SdkInternal
	public ConcurrentHashMap<String, Set<Integer>> getEmptyRowIndex() {
		return emptyRowIndex;
	}


	/**
	 * 设置空行索引
	 *
	 * @param sheetName     sheet名称
	 * @param emptyRowIndex 空行下标
	 */
	@SdkInternal
	public void addEmptyRowIndex(String sheetName, Set<Integer> emptyRowIndex) {
		// Replaces any set already stored for the same sheet instead of merging with it, and
		// stores the set exactly as passed.
		this.emptyRowIndex.put(sheetName, emptyRowIndex);
	}

	/**
	 * 写入行错误日志
	 * 错误行下标取开始行下标
	 *
	 * @param sheetName  单据分录唯一标识
	 * @param startIndex 开始行
	 * @param endIndex   结束行
	 * @param msg        错误信息
	 */
	public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
		// The constructor without an error index sets errorIndex to startIndex, so the record is
		// filed under the first row of the range.
		writeRowLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, msg, this));
	}

	/**
	 * 写入行错误日志
	 *
	 * @param sheetName  单据分录唯一标识
	 * @param startIndex 开始行下标
	 * @param endIndex   结束行下标
	 * @param errorIndex 错误行下标
	 * @param msg        错误信息
	 */
	public void writeRowLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg) {
		writeRowLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, errorIndex, msg, this));
	}

	/**
	 * 写入行错误日志
	 *
	 * @param errorLog 行错误日志模型对象
	 */
	@SdkInternal
	public void writeRowLog(ImportRowErrorLog errorLog) {
		errorLog.setImportLog(this);
		// A record whose message was null or empty carries no codes, so it is dropped and no sheet
		// entry is created for it.
		if (CollectionUtils.isEmpty(errorLog.getMsgHashCode())) {
			return;
		}
		// computeIfAbsent creates the per-sheet map the first time a sheet is seen.
		ConcurrentHashMap<Integer, ImportRowErrorLog> logMap =
				rowErrors.computeIfAbsent(errorLog.getSheetName(), val -> new ConcurrentHashMap<>());

		// 这里不采用最外层的覆盖形式，是为了保留之前的错误信息
		logMap.compute(errorLog.getErrorIndex(), (key, log) -> {
			// Example: writing codes [h1] and then [h2] for sheet A, row 5 leaves one record holding
			// [h1, h2]. The second object is discarded, and repeated codes stay in the list until
			// getMsg removes them.
			if (log != null) {
				log.getMsgHashCode().addAll(errorLog.getMsgHashCode());
				return log;
			}
			return errorLog;
		});
	}

	/**
	 * 获取错误日志列表
	 *
	 * @return
	 */
	@SdkInternal
	public List<String> getErrorLogs() {
		return errorLogs;
	}

	@SdkInternal
	public ConcurrentHashMap<Integer, String> getErrorInfos() {
		return errorInfos;
	}
}
