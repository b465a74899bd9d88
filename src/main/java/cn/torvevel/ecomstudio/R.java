package cn.torvevel.ecomstudio;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int anim_none = 0x7f01000c;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050062;

    public static int splash_bg = 0x7f0502e3;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070093;

    public static int ic_launcher_foreground = 0x7f070094;

    public static int splash_ad = 0x7f0700e8;

    public static int splash_ad_bg = 0x7f0700e9;

    public static int splash_ad_small = 0x7f0700ea;

    public static int splash_ad_window = 0x7f0700eb;

    public static int splash_blk_h = 0x7f0700ec;

    public static int splash_blk_p = 0x7f0700ed;

    public static int splash_blk_t = 0x7f0700ee;

    public static int splash_blk_y = 0x7f0700ef;

    public static int splash_logo = 0x7f0700f0;

    public static int splash_poster = 0x7f0700f1;

    public static int splash_transparent = 0x7f0700f2;

    public static int splash_window_bg = 0x7f0700f3;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int custom_url_scheme = 0x7f0f002f;

    public static int package_name = 0x7f0f009d;

    public static int title_activity_main = 0x7f0f00aa;
  }

  public static final class style {
    private style() {}

    public static int Anim_NoneNoTransition = 0x7f100002;

    public static int AppTheme = 0x7f10000c;

    public static int AppTheme_NoActionBar = 0x7f10000d;

    public static int AppTheme_NoActionBarLaunch = 0x7f10000e;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f120000;

    public static int file_paths = 0x7f120001;
  }
}
