package br.com.brilaria.smobileresponder;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.brilaria.smobileresponder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "original";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "0.27";
}
