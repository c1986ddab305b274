package xyz.ralrorio.tv;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int background = 0x7f030002;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int banner = 0x7f050001;
    public static int ic_cartoon = 0x7f050059;
    public static int ic_check = 0x7f05005a;
    public static int ic_heart = 0x7f05005b;
    public static int ic_home = 0x7f05005c;
    public static int ic_launcher = 0x7f05005d;
    public static int ic_list = 0x7f05005e;
    public static int ic_mic = 0x7f05005f;
    public static int ic_movie = 0x7f050060;
    public static int ic_play = 0x7f050061;
    public static int ic_plus = 0x7f050062;
    public static int ic_search = 0x7f050063;
    public static int ic_trailer = 0x7f050064;
    public static int ic_tv = 0x7f050065;
    public static int ic_user = 0x7f050066;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f0b0001;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Ralrorio = 0x7f0c002d;
  }

  public static final class xml {
    private xml() {
    }

    public static int file_paths = 0x7f0e0000;
    public static int network_security_config = 0x7f0e0001;
    public static int searchable = 0x7f0e0002;
  }
}
