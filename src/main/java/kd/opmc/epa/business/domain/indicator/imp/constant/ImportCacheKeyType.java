/*
 * Kinds of background task whose state is kept in the app cache and reported to the HR
 * import/export task service. IMPORT marks an Excel import: it is the middle part of every cache
 * key built by MethodUtil.getTaskCachePath and the task type passed to HRImExptTaskServiceHelper.
 * The code leaves the value open; "import" is chosen here.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public interface ImportCacheKeyType {

    /**
     * 导入任务
     */
    String IMPORT = "import";
}
