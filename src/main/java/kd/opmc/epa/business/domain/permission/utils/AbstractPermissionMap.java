/*
 * Empty abstract base that the permission cache classes extend; it declares no members.
 */
package kd.opmc.epa.business.domain.permission.utils;

public abstract class AbstractPermissionMap {
    //版面获取 activity -  nodeType - nodeParameter-areapageregid
    //字段币获取 activity -  nodeType - nodeParameter-areafieldregid
}
