/*
 * Holds sampled import data as a concurrent map from a key to a list of column values. setSampling
 * replaces the whole map and accepts any Map implementation.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据引入抽样日志模型类
 */
public class ImportSampling {

	/**
	 * 抽样数据(引入的数据列)
	 */
	private Map<String, List<Object>> sampling = new ConcurrentHashMap<>(16);

	/**
	 * 获取抽样数据
	 *
	 * @return 抽样数据
	 */
	public Map<String, List<Object>> getSampling() {
		return sampling;
	}

	/**
	 * 设置抽样数据
	 *
	 * @param sampling
	 */
	public void setSampling(Map<String, List<Object>> sampling) {
		this.sampling = sampling;
	}

}
