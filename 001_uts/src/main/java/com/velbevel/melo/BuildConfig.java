package com.velbevel.melo;

public final class BuildConfig {
  /** 应用包名  */
  public static final String APPLICATION_ID = "com.velbevel.melo";

  public static final boolean DEBUG = false;

  /** 产品风味  */
  public static final String FLAVOR = "honor";

  public static final int VERSION_CODE = 10558;

  public static final String VERSION_NAME = "1.0.558";

  /** 是否开启性能日志  */
  public static final boolean MELO_PERF_LOGGING = true;

  /** 构建类型 */
  public static final String BUILD_TYPE = "release";
}
