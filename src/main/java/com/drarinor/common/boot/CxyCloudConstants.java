package com.drarinor.common.boot;

/**
 * 常量类
 */
public class CxyCloudConstants {

    /**
     * spring 本地地址路径
     */
    public static final String CXYFILE = "cxyfile";

    /**
     * ark环境配置
     */
    public static final String ARK_ENABLE = "arkEnable";
}
