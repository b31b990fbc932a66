/*
 * Maps the stored rounding codes 10, 20 and 30 to integer rounding modes that are later passed to
 * BigDecimal.divide; the SDK marks the type deprecated.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.util.Arrays;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum ScalaTypeEnum {
	// type is the legacy BigDecimal rounding mode code passed to divide
	ROUND_UP("10",2),
	ROUND_DOWN("20",3),
	ROUND_HALF_UP("30",4),
	;
	private final String value;

	private final int type;

	ScalaTypeEnum(String value, int type) {
		this.value = value;
		this.type = type;
	}

	@SdkDeprecated
	public static ScalaTypeEnum get(String value){
		// Any unmatched code falls back to ROUND_HALF_UP; value must be non-null, since equals is
		// called on it.
		return Arrays.stream(ScalaTypeEnum.values()).filter(typeEnum ->value.equals(typeEnum.getValue())).findFirst().orElse(ROUND_HALF_UP);
	}


	@SdkDeprecated
	public String getValue() {
		return value;
	}

	@SdkDeprecated
	public int getType() {
		return type;
	}
}
