/*
 * Names the authentication schemes that QueryAuthInfo.queryAuthType can select.
 */
package cn.calrania.rsq.model;

public enum QueryAuthType {
    IP_ADDRESS, APP_ID_KEY, USER_TOKEN, BASIC_AUTH, CUSTOM
}
