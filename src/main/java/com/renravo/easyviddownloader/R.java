package com.renravo.easyviddownloader;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050035;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f07005d;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001e;
    public static int developer_name = 0x7f0e002a;

    private string() {}
  }

  public static final class style {
    public static int Theme_EasyVidDownloader = 0x7f0f010e;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f110000;
    public static int file_paths = 0x7f110001;

    private xml() {}
  }
}
