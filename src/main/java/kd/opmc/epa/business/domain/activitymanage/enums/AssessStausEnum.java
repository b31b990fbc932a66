/*
 * Gives four status constants fixed string codes from 10 to 40, read through getStatus; the SDK
 * marks the type deprecated.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum AssessStausEnum {
	JOINED("10"),
	HAVE_IN_HAND("20"),
	COMPLETED("30"),
	Exited("40"),
	;
	private final String status;

	@SdkDeprecated
	public String getStatus() {
		return status;
	}

	AssessStausEnum(String status) {
		this.status = status;
	}

}
