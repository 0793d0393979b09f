/*
 * Per-query access settings, built through Lombok's builder or no-arg constructor, with Lombok
 * supplying accessors, equals and hashCode.
 */
package cn.calrania.rsq.model;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class QueryAuthInfo implements Serializable {

	/**
	 * Selects which of the QueryAuthType checks applies.
	 */
	QueryAuthType queryAuthType;
	/**
	 * <code>ipAddressWhite==true</code>:ip white list   <p>
	 * <code>ipAddressWhite==false</code>: ip black list <p>
	 * default value is <code>false</code>
	 */
	@Builder.Default
	boolean ipAddressWhite = false;
	List<String> ipAddressPatterns;
	List<String> appIds;
	@Builder.Default
	boolean validateSign = false;
	/**
	 * Sixty seconds unless set; the builder keeps this default too.
	 */
	@Builder.Default
	int timeoutSecs = 60;
}
