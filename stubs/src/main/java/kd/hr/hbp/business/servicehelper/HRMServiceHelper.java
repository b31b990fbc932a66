// Small working replacement of a sibling module: calls into the HR micro-services. This replacement runs none of them (no data-permission rules and no other HR services are kept), so every call answers null.
package kd.hr.hbp.business.servicehelper;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return null;
    }
}
