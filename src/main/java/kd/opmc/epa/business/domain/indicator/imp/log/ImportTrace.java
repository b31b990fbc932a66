/*
 * Records import trace data in three concurrent maps: the count of successfully imported bills for
 * each form identifier, member data gathered during the import, and other values. Each getter
 * returns the live map itself, and each setter replaces it.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据引入线索日志模型类
 */
public class ImportTrace {

	/**
	 * 引入单据映射(
	 * 表单唯一标识 : 引入成功的单据数量
	 * )
	 */
	private ConcurrentHashMap<String, Integer> billCount = new ConcurrentHashMap<>(16);

	/**
	 * 引入过程中的成员数据
	 */
	private ConcurrentHashMap<String, Object> mems = new ConcurrentHashMap<>(16);

	/**
	 * 其他信息
	 */
	private ConcurrentHashMap<String, Object> other = new ConcurrentHashMap<>(16);

	/**
	 * 获取其他
	 *
	 * @return 其他
	 */
	public ConcurrentHashMap<String, Object> getOther() {
		return other;
	}

	/**
	 * 设置其他
	 *
	 * @param other 其他
	 */
	public void setOther(ConcurrentHashMap<String, Object> other) {
		this.other = other;
	}

	/**
	 * 获取引入单据映射
	 *
	 * @return 引入单据映射
	 */
	public ConcurrentHashMap<String, Integer> getBillCount() {
		return billCount;
	}

	/**
	 * 设置引入单据统计
	 *
	 * @param billCount 引入单据统计
	 */
	public void setBillCount(ConcurrentHashMap<String, Integer> billCount) {
		// Replacing the map discards counts recorded so far, and code still holding the old map
		// from getBillCount keeps writing to the detached instance.
		this.billCount = billCount;
	}

	/**
	 * 获取引入过程中的成员
	 *
	 * @return 成员
	 */
	public ConcurrentHashMap<String, Object> getMems() {
		return mems;
	}

	/**
	 * 设置引入成员
	 *
	 * @param mems 成员
	 */
	public void setMems(ConcurrentHashMap<String, Object> mems) {
		this.mems = mems;
	}
}
